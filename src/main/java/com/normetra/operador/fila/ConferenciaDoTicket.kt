package com.normetra.operador.fila

import com.normetra.operador.consulta.ConferenciaDoQR
import com.normetra.operador.consulta.QRConferido

// Motivo da recusa quando o ticket é válido, mas de outra estadia.
private const val OUTRO_VEICULO = "Este ticket é de outro veículo."

/**
 * A conferência do ticket: além de válido, ele tem que ser da estadia
 * que está sendo atendida.
 */
class ConferenciaDoTicket(private val conferencia: ConferenciaDoQR) {

    /**
     * O motivo pelo qual este ticket não serve para esta estadia.
     * Devolve null quando pode seguir.
     */
    suspend fun motivoDaRecusa(conteudo: String, estadiaId: String): String? =
        when (val conferido = conferencia.conferir(conteudo)) {
            is QRConferido.Recusado -> conferido.motivo
            is QRConferido.Valido ->
                if (conferido.campos.estadiaId.toString() != estadiaId) OUTRO_VEICULO else null
        }
}
