/*
 * Builds exit-screen warnings when a normalized plate has other stays in the yard, using an
 * injected suspend lookup by plate and the unit's time formatter. avisos makes one message per
 * other stay, and aviso adds a duplicate-entry note when either stay points to the other.
 */
package com.normetra.operador.saida

import com.normetra.dominio.Veiculo
import com.normetra.operador.patio.EstadiaNoPatio
import com.normetra.operador.patio.HorarioDaUnidade

private const val CONFIRA = "Confira o ticket que o cliente entregou antes de dar a saída."

/**
 * Avisa quando a placa da estadia tem outros registros no pátio.
 */
class OutrosRegistrosDoCarro(
    private val noPatio: suspend (placa: String) -> List<EstadiaNoPatio>,
    private val horario: HorarioDaUnidade,
) {
    suspend fun avisos(estadiaId: String, placa: String?): List<String> {
        val buscada = placa?.let { Veiculo.normalizarPlaca(it) }.orEmpty()
        if (buscada.isEmpty()) return emptyList()
        val daPlaca = noPatio(buscada)
        // esta is null when the lookup does not return the current stay, and then no message gets
        // a duplicate note.
        val esta = daPlaca.firstOrNull { it.id == estadiaId }
        return daPlaca.filter { it.id != estadiaId }.map { aviso(it, esta) }
    }

    private fun aviso(outra: EstadiaNoPatio, esta: EstadiaNoPatio?): String {
        val ticket = outra.numeroTicket?.let { "ticket $it" } ?: "Ticket criado pelo QR"
        val duplicada = when {
            esta == null -> ""
            esta.duplicadaDe == outra.id ->
                " Este ticket está marcado como entrada duplicada do $ticket."
            outra.duplicadaDe == esta.id ->
                " O $ticket está marcado como entrada duplicada deste."
            else -> ""
        }
        return "Este carro tem outro registro no pátio: $ticket, entrada " +
            "${horario.quando(outra.entradaEm)}.$duplicada $CONFIRA"
    }
}
