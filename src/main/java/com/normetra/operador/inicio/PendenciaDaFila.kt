/*
 * Wraps a queue item with an accept flag, deriving a title from plate and wait minutes, and text
 * based on nearness to limit.
 */
package com.normetra.operador.inicio

import com.normetra.operador.fila.ItemDaFila

data class PendenciaDaFila(val item: ItemDaFila, val podeAceitar: Boolean) {
    val titulo: String
        get() = "${item.placa ?: "Veículo sem placa"} espera há " +
            "${item.esperaEmMinutos} min na fila"

    val texto: String
        get() = if (item.pertoDoLimite) DENTRO_DO_LIMITE else "Aguardando um manobrista."

    val origem: String
        get() = item.origem
}
