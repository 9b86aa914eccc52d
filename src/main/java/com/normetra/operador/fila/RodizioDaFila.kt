/*
 * Turns each rodizio status into the Portuguese label that the operator sees.
 */
package com.normetra.operador.fila

import com.normetra.dados.StatusDaVez

private const val ATENDENTE_SEM_NOME = "Atendente"

/**
 * The when has no else branch, so a new StatusDaVez value will not compile until it gets a label
 * here.
 */
fun rotuloDaVez(status: StatusDaVez): String = when (status) {
    StatusDaVez.DISPONIVEL -> "Disponível"
    StatusDaVez.EM_MANOBRA -> "Em manobra"
    StatusDaVez.PAUSA -> "Em pausa"
    StatusDaVez.OFFLINE -> "Offline"
}
