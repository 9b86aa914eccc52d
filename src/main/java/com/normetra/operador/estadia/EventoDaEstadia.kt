package com.normetra.operador.estadia

/**
 * O que gravar no histórico do ciclo de vida da estadia.
 */
data class EventoDaEstadia(
    val estadiaId: String,
    val unidadeId: String,
    val tipo: TipoDeEvento,
    val ocorridoEm: String,
    val motivo: String? = null,
    val dados: String? = null,
    val autorizadoPor: String? = null,
)
