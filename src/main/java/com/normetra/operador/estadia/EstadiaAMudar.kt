package com.normetra.operador.estadia

/** Os dados da estadia que o operador quis mudar. */
internal class EstadiaAMudar(
    val unidadeId: String,
    val status: String,
    val placa: String?,
    val treinamento: Boolean,
)
