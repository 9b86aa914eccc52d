package com.normetra.operador.estadia

/** Os dados da estadia que o operador quis corrigir. */
internal data class EstadiaDaCorrecao(
    val unidadeId: String,
    val status: String,
    val placa: String?,
    val treinamento: Boolean,
)
