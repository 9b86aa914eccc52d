/*
 * Looks up the stay locally first and asks the server only when the local lookup gives null. QR
 * checks and reprint records always stay local.
 */
package com.normetra.operador.impressao

import kotlin.time.Instant

/**
 * Busca primero en la fila local; si no está, pregunta al servidor.
 */
class ReimpressoesComServidor(
    private val local: ReimpressoesDoTicket,
    private val servidor: TicketNoServidor,
) : ReimpressoesDoTicket {

    /**
     * Any server answer other than TicketDoServidor.Achado yields null.
     */
    override suspend fun estadia(estadiaId: String): TicketDaEstadia? =
        local.estadia(estadiaId) ?: (servidor.buscar(estadiaId) as? TicketDoServidor.Achado)?.estadia

    override suspend fun criadaPeloQR(estadiaId: String): Boolean = local.criadaPeloQR(estadiaId)

    override suspend fun registrar(
        estadia: TicketDaEstadia,
        autorizadoPor: String,
        em: Instant,
        destino: DestinoDoTicket,
    ) {
        local.registrar(estadia, autorizadoPor, em, destino)
    }
}
