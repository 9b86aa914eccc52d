package com.normetra.operador.consulta

/**
 * O destino de um QR lido na consulta.
 */
sealed interface DestinoDoQR {

    /**
     * O ticket lido foi cancelado; vale o [ticketValido], do mesmo carro.
     */
    data class PelaValida(
        val estadiaId: String,
        val cancelado: String,
        val ticketValido: String,
    ) : DestinoDoQR {
        /**
         * The text follows cancelado after a single space, so cancelado must be a complete
         * sentence.
         */
        val avisoNaCobranca get() = "$cancelado Cobrando pelo ticket $ticketValido, do mesmo carro."
        val avisoNaConsulta get() = "$cancelado Vale o ticket $ticketValido, do mesmo carro."
    }

    /**
     * Carries no data.
     */
    data object NoPatio : DestinoDoQR

    data class Recusado(val motivo: String) : DestinoDoQR
}
