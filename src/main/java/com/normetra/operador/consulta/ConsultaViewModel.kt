package com.normetra.operador.consulta

/**
 * Ticket length in characters.
 */
private const val TAMANHO_DO_TICKET = 8

private const val SEM_VAGA = "Sem vaga"

private const val SEM_PERMANENCIA = "—"

private const val SEM_PLACA = "Estadia sem placa: sem histórico de visitas."

private const val CONFERINDO_O_TICKET = "Conferindo o ticket…"
