package com.normetra.operador.impressao

import com.normetra.ticket.TicketImpresso
import com.powersync.PowerSyncException
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Reimpressão do ticket de uma estadia, na impressora ou na tela do aparelho.
 *
 * A permissão vem de [PermissoesDaReimpressao]; a rede em modo somente leitura impede reimprimir.
 * [buscarNoServidor] só é consultado quando a estadia não está neste aparelho e não foi criada
 * pelo QR.
 */
class ReimpressaoDoTicketViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    private val estadiaId: String,
    private val usuarioId: String,
    private val permissoes: PermissoesDaReimpressao,
    private val reimpressoes: ReimpressoesDoTicket,
    private val imprimir: suspend (TicketDaEstadia, String) -> ResultadoDaImpressao,
    private val montar: (TicketDaEstadia) -> TicketImpresso,
    private val buscarNoServidor: suspend (String) -> TicketDoServidor = {
        TicketDoServidor.Indisponivel(FORA_DO_APARELHO)
    },
    private val agora: () -> Instant,
) {
    private val edicao =
        MutableStateFlow(EdicaoDaReimpressao())

    // `null` só até a primeira resposta das permissões.
    private val reimprimirPermitido: StateFlow<Boolean?> =
        permissoes.reimprimir.stateIn(escopo, SharingStarted.Eagerly, initialValue = null)

    val estado: StateFlow<EstadoDaReimpressao> =
        combine(reimprimirPermitido, edicao) { permitido, editado ->
            val carregando = permitido == null
            EstadoDaReimpressao(
                carregando,
                permitido?.let(::motivoDaIndisponibilidade),
                editado.trabalhando,
                editado.erro,
                editado.resultado,
                editado.ticketNaTela,
            )
        }.stateIn(escopo, SharingStarted.Eagerly, EstadoDaReimpressao())

    /**
     * O motivo de não poder reimprimir, ou `null` se não há impedimento.
     *
     * O modo somente leitura da rede vem antes da falta de permissão.
     */
    private fun motivoDaIndisponibilidade(permitido: Boolean): String? = when {
        // Read-only mode wins even when the role is allowed.
        permissoes.somenteLeitura -> SOMENTE_LEITURA
        !permitido -> SEM_PERMISSAO
        else -> null
    }

    /** Reimprime na impressora. */
    fun reimprimir() = pedir(DestinoDoTicket.IMPRESSORA)

    /** Mostra o ticket na tela do aparelho. */
    fun mostrarNaTela() = pedir(DestinoDoTicket.TELA)

    // Clearing the ticket lets pedir accept requests again.
    fun fecharTicketNaTela() {
        edicao.update { it.copy(ticketNaTela = null) }
    }

    private fun pedir(destino: DestinoDoTicket) {
        val permitido = reimprimirPermitido.value
        val editado = edicao.value
        // Ignores the request while permissions are still loading, while another request runs, or
        // while a ticket is on screen, so one tap never registers twice.
        if (permitido == null || editado.trabalhando || editado.ticketNaTela != null) return
        // Computed once per request; a permission change during the lookup does not affect it. On
        // screen, a blocked request still goes ahead, because a stay that has left the yard is
        // shown without registering.
        val motivo = motivoDaIndisponibilidade(permitido)
        // Na impressora, qualquer impedimento recusa o pedido logo aqui.
        if (destino == DestinoDoTicket.IMPRESSORA && motivo != null) return

        // Replacing the whole state clears the last error, result and ticket. Only terminar or a
        // ticket on screen ends this work.
        edicao.value = EdicaoDaReimpressao(trabalhando = true)
        escopoDaGravacao.launch {
            // Procura a estadia no aparelho. A criada pelo QR que ainda não chegou pela
            // sincronização não é buscada no servidor.
            val estadiaDoAparelho = try {
                reimpressoes.estadia(estadiaId)
            } catch (e: PowerSyncException) {
                return@launch terminar(ERRO_AO_LER)
            }
            val criadaPeloQR = estadiaDoAparelho == null && try {
                reimpressoes.criadaPeloQR(estadiaId)
            } catch (e: PowerSyncException) {
                return@launch terminar(ERRO_AO_LER)
            }
            // A stay missing here but created by the QR ends with CRIADA_PELO_QR, and the server
            // is never asked.
            val entrada = estadiaDoAparelho ?: if (criadaPeloQR) {
                terminar(CRIADA_PELO_QR)
                return@launch
            } else {
                // Fora do aparelho, pergunta ao servidor.
                when (val doServidor = buscarNoServidor(estadiaId)) {
                    is TicketDoServidor.Achado -> doServidor.estadia
                    is TicketDoServidor.Indisponivel -> return@launch terminar(doServidor.motivo)
                }
            }

            // Estadia que já saiu do pátio só é mostrada na tela, sem registrar a reimpressão.
            if (!entrada.noPatio && destino == DestinoDoTicket.TELA) {
                edicao.value = EdicaoDaReimpressao(
                    ticketNaTela = montar(entrada),
                )
                return@launch
            }

            // Com impedimento, nada é registrado nem entregue.
            if (motivo != null) return@launch terminar(motivo)

            // Reached only with no impediment and a stay still in the yard, or any stay sent to
            // the printer.
            registrarEEntregar(entrada, destino)
        }
    }

    /**
     * Registra a reimpressão no aparelho e só então entrega, na impressora ou na tela.
     *
     * Se o registro falha, nada é entregue.
     */
    private suspend fun registrarEEntregar(
        estadia: TicketDaEstadia,
        destino: DestinoDoTicket,
    ) {
        // `PowerSyncException` não pode subir e derrubar o [escopoDaGravacao].
        try {
            reimpressoes.registrar(estadia, usuarioId, agora(), destino)
        } catch (e: PowerSyncException) {
            // Only PowerSyncException is caught. Other failures still propagate.
            return terminar(ERRO_AO_GRAVAR)
        }

        when (destino) {
            // The registration is already stored, so a failed print is still counted as a reprint.
            DestinoDoTicket.IMPRESSORA -> terminar(resultado = imprimir(estadia, usuarioId))
            DestinoDoTicket.TELA ->
                edicao.value = EdicaoDaReimpressao(ticketNaTela = montar(estadia))
        }
    }

    // Replaces the whole state, so the ticket on screen is also cleared.
    private fun terminar(erro: String? = null, resultado: ResultadoDaImpressao? = null) {
        edicao.value = EdicaoDaReimpressao(erro = erro, resultado = resultado)
    }
}

private const val SOMENTE_LEITURA =
    "Rede em modo somente leitura. O ticket não pode ser reimpresso."

private const val SEM_PERMISSAO =
    "Seu papel nesta unidade não permite reimprimir o ticket."

private const val FORA_DO_APARELHO =
    "Esta estadia não está neste aparelho."

/** Estadia criada pelo QR que ainda não chegou a este aparelho pela sincronização. */
const val CRIADA_PELO_QR =
    "Ticket criado pelo QR: sem número nem código de retirada para reimprimir até " +
            "a entrada chegar pela sincronização."

private const val ERRO_AO_GRAVAR =
    "Não foi possível registrar a reimpressão no aparelho. Tente de novo."

private const val ERRO_AO_LER =
    "Não foi possível ler a estadia no aparelho. Tente de novo."
