/*
 * Declares one operation that schedules the work of a single inspection, given its key as text.
 */
package com.normetra.operador.vistoria

/** Agenda o trabalho da vistoria identificada pela chave. */
interface AgendadorDeVistorias {
    fun agendar(chave: String)
}
