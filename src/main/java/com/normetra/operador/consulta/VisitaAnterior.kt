package com.normetra.operador.consulta

/**
 * Uma visita anterior da placa, com quem registrou a entrada e a saída
 * quando disponível.
 */
data class VisitaAnterior(
    val data: String,
    val ticket: String,
    val permanencia: String,
    val valor: Long?,
    val entradaPor: String? = null,
    val saidaPor: String? = null
)
