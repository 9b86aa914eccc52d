/*
 * Turns the estadia id read from a QR into a DestinoDoQR. The device lookup runs first, and the
 * server is asked only when the device returns null. A Desconhecida or SemResposta answer from the
 * device is used as it is. A cancelled estadia with a valid replacement leads to that replacement
 * when this device has it in the yard. Every other case becomes a refusal whose text tells the
 * operator what to do next.
 */
package com.normetra.operador.consulta

import com.normetra.operador.patio.HorarioDaUnidade
import kotlin.time.Instant

/**
 * Decide o destino de um QR lido: procura a estadia no aparelho e, se ele não a
 * conhece, no servidor.
 *
 * Toda recusa diz o que o operador faz em seguida.
 */
class SituacaoDoQR(
    private val local: suspend (estadiaId: String) -> SituacaoDaEstadia?,
    private val servidor: suspend (estadiaId: String) -> SituacaoDaEstadia?,
    private val horario: HorarioDaUnidade,
) {
    suspend fun destino(estadiaId: String): DestinoDoQR {
        return when (val noAparelho = local(estadiaId)) {
            SituacaoDaEstadia.NoPatio ->
                return DestinoDoQR.NoPatio

            else -> {
                // Null from the server, Desconhecida and SemResposta all land in the last branch,
                // which asks the operator to sync or to use the device that registered the entry.
                when (val situacao = noAparelho ?: servidor(estadiaId)) {
                    is SituacaoDaEstadia.Encerrada ->
                        DestinoDoQR.Recusado("Este ticket já teve saída${quando(situacao.saidaEm)}.")

                    is SituacaoDaEstadia.Evadida ->
                        DestinoDoQR.Recusado("Este ticket foi encerrado como evasão${quando(situacao.saidaEm)}.")

                    is SituacaoDaEstadia.Cancelada ->
                        cancelada(situacao)

                    else ->
                        DestinoDoQR.Recusado(
                            "Esta entrada ainda não chegou neste aparelho. Sincronize e leia de novo, " +
                                "ou dê a saída pelo aparelho que registrou a entrada."
                        )
                }
            }
        }
    }

    private suspend fun cancelada(cancelada: SituacaoDaEstadia.Cancelada): DestinoDoQR {
        val valida = cancelada.valida
        // A known replacement overrides the stored reason. Otherwise " Duplicado. " becomes
        // "Duplicado", and a blank or dots-only reason becomes null, so no colon is added to the
        // text.
        val motivo = if (valida == null) {
            semPontoFinal(cancelada.motivo)
        } else {
            "mesmo carro registrado duas vezes"
        }
        val ticket = cancelada.numeroTicket ?: "criado pelo QR"
        // With ticket "123" and no reason, this yields "Ticket 123 cancelado."
        val texto = buildString {
            append("Ticket $ticket cancelado")
            if (motivo != null) append(": $motivo")
            append(".")
        }

        return when {
            // Sem estadia válida: o ticket cancelado é a única referência.
            valida == null -> DestinoDoQR.Recusado(texto)

            else -> {
                val ticketValido = valida.numeroTicket ?: "criado pelo QR"
                // The replacement is looked up only on the device. If it is not in the yard here,
                // its exit time decides between asking the operator to sync and reporting when its
                // exit was given.
                when (local(valida.estadiaId)) {
                    SituacaoDaEstadia.NoPatio ->
                        DestinoDoQR.PelaValida(valida.estadiaId, cancelado = texto, ticketValido = ticketValido)

                    else -> when (val validaEm = valida.saidaEm) {
                        // A válida ainda não saiu, mas não está no pátio deste aparelho.
                        null -> DestinoDoQR.Recusado(
                            "$texto Vale o ticket $ticketValido, que ainda não está no pátio deste aparelho. " +
                                "Sincronize e tente de novo."
                        )

                        else -> DestinoDoQR.Recusado(
                            "$texto A saída do carro foi dada no ticket $ticketValido${quando(validaEm)}."
                        )
                    }
                }
            }
        }
    }

    /** O motivo sem espaços nem pontos finais; `null` se nada sobrar. */
    private fun semPontoFinal(motivo: String?): String? =
        (motivo ?: "").trim().trimEnd('.').ifEmpty { null }

    /**
     * Null yields an empty string, so a message such as "já teve saída." ends without a time.
     * Otherwise it appends " em <data> às <hora>" using horario.
     */
    private fun quando(instante: Instant?): String =
        instante?.let { " em ${horario.data(it)} às ${horario.hora(it)}" }.orEmpty()
}

private const val SEM_NUMERO = "criado pelo QR"

const val ENTRADA_AINDA_NAO_CHEGOU: String =
    "Esta entrada ainda não chegou neste aparelho. Sincronize e leia de novo, ou dê a saída " +
        "pelo aparelho que registrou a entrada."

private const val MESMO_CARRO: String = "mesmo carro registrado duas vezes"

/**
 * Takes the estadia id as its single bound parameter.
 */
private const val SQL_DA_SITUACAO =
    "SELECT status, numero_ticket, saida_em FROM estadias WHERE id = ?"
