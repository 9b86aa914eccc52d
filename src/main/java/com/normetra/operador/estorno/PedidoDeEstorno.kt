package com.normetra.operador.estorno

/** O que é preciso saber para abrir um estorno. */
data class PedidoDeEstorno(
    val pagamento: PagamentoEstornavel,
    val valor: Long,
    val motivo: String,
    val caixaId: String?,
)
