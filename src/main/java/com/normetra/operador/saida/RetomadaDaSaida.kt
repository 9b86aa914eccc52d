package com.normetra.operador.saida

import kotlin.time.Instant

/**
 * O estado de uma saída em curso, para ela poder ser retomada.
 */
data class RetomadaDaSaida(
    val estadiaId: String?,
    /** O pedido que ainda falta entregar. */
    val pedidoParaEntregar: String?,
    /** O instante em que o relógio da saída parou; `null` enquanto ele segue correndo. */
    val saidaCongelada: Instant? = null,
)
