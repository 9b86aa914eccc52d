package com.normetra.operador.impressao

import kotlinx.coroutines.flow.Flow

/** Se pode reimprimir, e se a tela é só de leitura. */
class PermissoesDaReimpressao(
    val reimprimir: Flow<Boolean>,
    val somenteLeitura: Boolean,
)
