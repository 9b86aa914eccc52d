package com.normetra.operador.impressao

/**
 * A estadia e a unidade de um pedido, e se ele e de treinamento.
 */
data class EstadiaDoPedido(
    val estadiaId: String?,
    val unidadeId: String,
    val treinamento: Boolean,
)
