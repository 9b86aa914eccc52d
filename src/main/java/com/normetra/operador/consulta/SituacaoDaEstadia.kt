package com.normetra.operador.consulta

import com.normetra.dados.StatusDaEstadia
import kotlin.time.Instant
import kotlin.time.Duration.Companion.seconds

/**
 * O que o operador precisa saber sobre uma estadia, vista no aparelho ou no servidor.
 *
 * - [SemResposta]: não houve resposta.
 * - [Desconhecida]: a resposta chegou, mas não conhece a estadia.
 */
sealed interface SituacaoDaEstadia {
    data object NoPatio : SituacaoDaEstadia

    data class Encerrada(val numeroTicket: String?, val saidaEm: Instant?) : SituacaoDaEstadia

    data class Evadida(val numeroTicket: String?, val saidaEm: Instant?) : SituacaoDaEstadia

    /** [valida] é a estadia que vale no lugar da cancelada, quando houver. */
    data class Cancelada(
        val numeroTicket: String?,
        val motivo: String?,
        val valida: EstadiaValida?,
    ) : SituacaoDaEstadia

    data object Desconhecida : SituacaoDaEstadia
    data object SemResposta : SituacaoDaEstadia

    /**
     * peloStatus returns null, not Desconhecida, for an unrecognized status, so a caller can tell
     * an unknown status apart from a stay the reply did not know.
     */
    companion object {
        /** Traduz o status da estadia; `null` se o status não for reconhecido. */
        fun peloStatus(
            status: String,
            numeroTicket: String?,
            saidaEm: Instant?,
            motivo: String?,
            valida: EstadiaValida?,
        ): SituacaoDaEstadia? =
            when (status) {
                in StatusDaEstadia.NO_PATIO.map { it.valor } -> NoPatio
                // Every value in NO_PATIO maps to the same NoPatio, so those statuses are not told
                // apart here.
                StatusDaEstadia.ENCERRADA.valor -> Encerrada(numeroTicket, saidaEm)
                StatusDaEstadia.EVADIDA.valor -> Evadida(numeroTicket, saidaEm)
                StatusDaEstadia.CANCELADA.valor -> Cancelada(numeroTicket, motivo, valida)
                else -> null
            }
    }
}

/**
 * Quanto se espera pela situação da estadia.
 */
val PRAZO_DA_SITUACAO = 3.seconds

/**
 * Only these two reply status codes are named in this file.
 */
private const val HTTP_OK = 200
private const val HTTP_NAO_ENCONTRADO = 404

/**
 * O código devolvido quando a estadia não é conhecida.
 */
private const val ESTADIA_DESCONHECIDA = "estadia_desconhecida"
