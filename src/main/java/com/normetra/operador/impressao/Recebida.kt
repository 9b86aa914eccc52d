/*
 * Pairs a received print line with the instant it arrived.
 */
package com.normetra.operador.impressao

import kotlin.time.Instant

internal class Recebida(val em: Instant, val linha: ImpressaoRecebida)
