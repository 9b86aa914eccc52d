/*
 * Looks up one consulted stay by plate, ticket or id; null when nothing matches.
 */
package com.normetra.operador.consulta

interface BuscaDaConsulta {
    suspend fun porPlaca(placa: String): EstadiaConsultada?
    suspend fun porTicket(ticket: String): EstadiaConsultada?
    suspend fun porId(estadiaId: String): EstadiaConsultada?
}
