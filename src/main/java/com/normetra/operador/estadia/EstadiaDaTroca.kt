package com.normetra.operador.estadia

/** Os dados da estadia que o operador quis trocar. */
internal class EstadiaDaTroca(
    val unidadeId: String,
    val status: String,
    val vagaId: String?,
    val categoriaVeiculoId: String?,
)
