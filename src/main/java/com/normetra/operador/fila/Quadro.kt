/*
 * Bundles a queue summary, its request list and one instant into a single value.
 */
package com.normetra.operador.fila

import kotlin.time.Instant

internal class Quadro(
    val resumo: ResumoDaFila,
    val pedidos: List<PedidoDaFila>,
    val agora: Instant,
)
