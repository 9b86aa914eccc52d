package com.normetra.operador.reserva

/** Reserva reconhecida para o veículo. */
data class ReservaNaEntrada(
    val reservaId: String,
    /** Já no fuso da unidade. */
    val inicio: String,
    val fim: String,
    val vagaId: String? = null,
    val vagaCodigo: String? = null,
) {
    /**
     * Without a spot code the text stops after the end time.
     */
    val texto: String
        get() = "Reserva de $inicio a $fim" +
            (vagaCodigo?.let { " · vaga $it" } ?: "")
}
