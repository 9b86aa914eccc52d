package com.normetra.operador.impressao

import kotlin.time.Instant

/**
 * Stay ids are passed in as text, while TicketDaEstadia holds them as Uuid.
 */
interface ReimpressoesDoTicket {

    /**
     * La fila de la estadia con todo lo que pide el recibo, o `null` si no está.
     */
    suspend fun estadia(estadiaId: String): TicketDaEstadia?

    /**
     * `true` cuando a la estadia le falta el número del ticket o el código de retirada.
     */
    suspend fun criadaPeloQR(estadiaId: String): Boolean

    /**
     * Anota la reimpresión con el destino usado.
     */
    suspend fun registrar(
        estadia: TicketDaEstadia,
        autorizadoPor: String,
        em: Instant,
        destino: DestinoDoTicket,
    )
}
