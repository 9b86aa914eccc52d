package com.normetra.operador.mapa

/** O carro que está numa vaga ocupada. */
data class OcupanteDaVaga(
    val estadiaId: String,
    val placa: String?,
    val entrada: String,
    val permanencia: String,
    val emiteRecibo: Boolean = false,
    val mensalista: Boolean = false,
)
