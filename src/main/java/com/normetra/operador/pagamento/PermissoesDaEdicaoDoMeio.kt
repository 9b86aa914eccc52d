package com.normetra.operador.pagamento

import kotlinx.coroutines.flow.Flow

/**
 * As duas permissoes da edicao da forma de pagamento, como fluxos.
 */
data class PermissoesDaEdicaoDoMeio(
    val baixaManual: Flow<Boolean>,
    val caixa: Flow<Boolean>,
)
