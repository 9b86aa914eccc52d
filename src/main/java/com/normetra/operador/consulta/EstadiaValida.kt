package com.normetra.operador.consulta

import kotlin.time.Instant

/** Uma estadia válida, com seus instantes de entrada e saída. */
public data class EstadiaValida(
    public val estadiaId: String,
    public val numeroTicket: String?,
    public val placa: String?,
    public val status: String,
    public val entradaEm: Instant,
    public val saidaEm: Instant?,
)
