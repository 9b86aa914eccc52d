package com.normetra.operador.fila

import kotlinx.coroutines.flow.Flow

/** Quem pode o quê. */
class PermissoesDaFila(
    val podeAceitar: Flow<Boolean>,
    val podeSolicitar: Flow<Boolean>,
    val podeEntregarSemPagamento: Flow<Boolean>,
    val somenteLeitura: Boolean,
)
