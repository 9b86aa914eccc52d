package com.normetra.operador.impressao

import com.normetra.operador.impressao.redelocal.PedidoPelaRedeLocal
import com.normetra.operador.impressao.redelocal.RespostaDaImpressaoNaRede
import com.normetra.ticket.DocumentoEmJson
import com.normetra.ticket.DocumentoImpresso
import com.normetra.ticket.TicketImpresso
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Atende os pedidos de impressão que chegam pela rede local e pela fila, um
 * por vez, e grava o resultado de cada um.
 *
 * Um pedido que cai não pode derrubar o seguinte: a falha é registrada e quem
 * atende segue adiante.
 *
 * @param montar monta o ticket a partir da estadia
 * @param imprimir envia o documento à impressora do Windows
 * @param agora o instante atual
 */
class AtendimentoDosPedidos(
    private val windowsId: String,
    private val tratados: ImpressoesDoWindows,
    private val pedidos: PedidosDeImpressaoLocais,
    private val estadias: ReimpressoesDoTicket,
    private val montar: (TicketDaEstadia) -> TicketImpresso,
    private val imprimir: suspend (DocumentoImpresso) -> ResultadoDaImpressao,
    private val agora: () -> Instant,
    private val registro: RegistroDaFila,
    private val esperarATentativa: suspend () -> Unit = { delay(ESPERA_ENTRE_TENTATIVAS) },
) {
    private val trava = Mutex()
    private val recebidos = mutableSetOf<String>()
    private val aguardando = mutableSetOf<String>()

    /** Quantas vezes cada pedido já foi tentado e falhou. */
    private val tentativas = mutableMapOf<String, Int>()

    /** Pedidos com uma nova tentativa agendada; a coleta os ignora até lá. */
    private val agendados = mutableSetOf<String>()

    /** Pedido que chegou pela rede local. */
    suspend fun pelaRedeLocal(pedido: PedidoPelaRedeLocal): RespostaDaImpressaoNaRede {
        // This shares the lock with the queue, so prints from both paths never overlap.
        return trava.withLock {
            // Repeated requests with the same id get the stored result without printing again.
            val tratado = tratados.tratado(pedido.pedidoId)
                ?: imprimirETratar(
                    pedido.pedidoId, pedido.estadiaId, pedido.celularId, CaminhoDoPedido.REDE_LOCAL, pedido.doPedido(),
                )
            RespostaDaImpressaoNaRede(pedido.pedidoId, tratado.impresso, tratado.motivo)
        }
    }

    /**
     * Atende a fila até a coroutine parar; cada novo padrão da unidade troca a escuta dos
     * pendentes. Uma falha na coleta é registrada e a coleta recomeça depois de uma espera.
     */
    suspend fun atenderAFila(padraoDaUnidade: Flow<Boolean>) {
        // This scope is what daFila hands to agendar, so scheduled retries are children of this
        // call.
        coroutineScope {
            // Each new padraoDaUnidade value cancels the previous pendentes listening before the next
            // one starts.
            padraoDaUnidade
                .transformLatest { simplificada ->
                    emitAll(pedidos.pendentesPara(windowsId, simplificada))
                }
                .retryWhen { causa, _ -> recomecar(causa) }
                .collect { pendentes ->
                    registro.registrar(EventoDaFila.Lida(pendentes.size))
                    pendentes.forEach { daFila(it, this) }
                }
        }
    }

    /** Registra a falha da coleta e espera antes de recomeçar; cancelamento não recomeça. */
    private suspend fun recomecar(causa: Throwable): Boolean {
        // Returning false lets cancellation end the flow instead of restarting it.
        if (causa is CancellationException) return false
        registro.registrar(EventoDaFila.Erro(null, causa))
        delay(ESPERA_DEPOIS_DO_ERRO)
        return true
    }

    private suspend fun daFila(pendente: PedidoPendente, escopo: CoroutineScope) {
        trava.withLock {
            // A retry is already waiting for this request, and the launched coroutine will handle
            // it.
            if (pendente.id in agendados) return@withLock
            // add is true only the first time, so Recebido is logged once per request even across
            // retries and re-emissions.
            if (recebidos.add(pendente.id)) {
                registro.registrar(EventoDaFila.Recebido(pendente.id, pendente.tipo, pendente.pedidoEm))
            }
            val repetir = try {
                tratar(pendente)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that switching the unit default off, which cancels
                // through collectLatest, is not recorded as a request error.
                throw e
            } catch (e: Exception) {
                registro.registrar(EventoDaFila.Erro(pendente.id, e))
                val cabeOutra = contarTentativa(pendente.id)
                // Sem nova tentativa, o pedido é gravado como falha.
                if (!cabeOutra) semDerrubarAFila(pendente.id) { falharPeloErro(pendente) }
                cabeOutra
            }
            if (repetir) agendar(pendente, escopo)
        }
    }

    /** Anota a tentativa e diz se cabe outra. */
    private fun contarTentativa(pedidoId: String): Boolean {
        val feitas = (tentativas[pedidoId] ?: 0) + 1
        tentativas[pedidoId] = feitas
        // The count includes this failure, so 1 and 2 allow another try and 3 does not: three
        // tries in all, counting the first.
        return feitas < MAXIMO_DE_TENTATIVAS
    }

    /** Tenta o pedido de novo depois da espera, fora da coleta e com a própria trava. */
    private fun agendar(pendente: PedidoPendente, escopo: CoroutineScope) {
        // This is marked before the launch so that a re-emission of the same pending request,
        // while the wait runs, is skipped in daFila instead of being printed or counted twice.
        agendados += pendente.id
        escopo.launch {
            esperarATentativa()
            trava.withLock { agendados -= pendente.id }
            // The lock is released before calling daFila, which takes it again. Mutex is not
            // reentrant, so calling it inside withLock would hang.
            daFila(pendente, escopo)
        }
    }

    /** Roda o bloco registrando qualquer falha dele; diz se terminou sem erro. */
    private suspend fun semDerrubarAFila(pedidoId: String, bloco: suspend () -> Unit): Boolean {
        return try {
            bloco()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            registro.registrar(EventoDaFila.Erro(pedidoId, e))
            false
        }
    }

    /** Grava o pedido como falha, se ele ainda não foi tratado. */
    private suspend fun falharPeloErro(pendente: PedidoPendente) {
        // An outcome recorded earlier is kept and only marked, never overwritten by the error.
        val tratado = tratados.tratado(pendente.id)
            ?: tratadoDaFila(pendente, ERRO_NO_WINDOWS).also { tratados.registrar(it) }
        marcar(tratado)
    }

    /**
     * Trata um pedido da fila. Devolve verdadeiro quando vale outra tentativa
     * do mesmo pedido; nesse caso o pedido não é marcado.
     */
    private suspend fun tratar(pendente: PedidoPendente): Boolean {
        // A request already recorded, for example through the local network, is only marked again
        // and never reprinted.
        val tratado = tratados.tratado(pendente.id)
            ?: when (val novo = novoDaFila(pendente)) {
                is DaFila.Tratado -> novo.tratado
                // The request is not marked and no retry is scheduled. It stays in the queue and
                // is tried again when the flow emits it.
                DaFila.Esperando -> return false
                DaFila.DeNovo -> return true
            }
        marcar(tratado)
        return false
    }

    private suspend fun marcar(tratado: PedidoTratado) {
        pedidos.marcar(tratado.pedidoId, tratado.tratamento)
        registro.registrar(eventoDo(tratado))
    }

    private fun eventoDo(tratado: PedidoTratado): EventoDaFila = when {
        // Expired records also have impresso false, so this check must come first or they would be
        // logged as Falhou.
        tratado.expirado -> EventoDaFila.Expirado(tratado.pedidoId)
        tratado.impresso -> EventoDaFila.Impresso(tratado.pedidoId)
        else -> EventoDaFila.Falhou(tratado.pedidoId, tratado.motivo)
    }

    private suspend fun novoDaFila(pendente: PedidoPendente): DaFila = when {
        expirou(pendente) -> {
            val tratado = tratadoDaFila(pendente, PEDIDO_EXPIRADO, expirado = true)
            tratados.registrar(tratado)
            DaFila.Tratado(tratado)
        }
        pendente.tipo == TipoDoPedido.DOCUMENTO -> tentarNaFila(pendente, pendente.documento?.let(DocumentoEmJson::deJson))
        else -> ticketDaFila(pendente)
    }

    /** Trata um pedido de ticket; sem a estadia, o pedido fica aguardando. */
    private suspend fun ticketDaFila(pendente: PedidoPendente): DaFila {
        val estadia = pendente.estadiaId?.let { estadias.estadia(it) }
        if (estadia == null) {
            // add is true only the first time, so Aguardando is logged once per request while it
            // waits for the stay.
            if (aguardando.add(pendente.id)) {
                registro.registrar(EventoDaFila.Aguardando(pendente.id, pendente.estadiaId))
            }
            return DaFila.Esperando
        }
        return tentarNaFila(pendente, montar(estadia))
    }

    private suspend fun tentarNaFila(pendente: PedidoPendente, documento: DocumentoImpresso?): DaFila {
        val resultado = documento?.let { imprimir(it) }
        // Com a impressora ausente o pedido sempre volta para a fila; as demais
        // falhas voltam até esgotar as tentativas.
        val definitivo = resultado == null || resultado == ResultadoDaImpressao.Impresso
        // Printer-absent results retry without spending an attempt, and the short-circuit means
        // contarTentativa runs only for other failures. With MAXIMO_DE_TENTATIVAS = 3, the second
        // failure still returns DeNovo and the third records the failure.
        val cabeOutra = !definitivo && (resultado in IMPRESSORA_AUSENTE || contarTentativa(pendente.id))
        if (cabeOutra) return DaFila.DeNovo
        val tratado = tratar(
            pendente.id,
            pendente.estadiaId,
            null,
            CaminhoDoPedido.INTERNET,
            documento,
            resultado,
        )
        return DaFila.Tratado(tratado)
    }

    /** Já passou do prazo. Pedido sem registro de quando foi feito não é impresso. */
    private fun expirou(pendente: PedidoPendente): Boolean =
        pendente.pedidoEm?.let { agora() - it > PRAZO_DO_PEDIDO_DA_FILA } ?: true

    /** Uma ficha da fila que falhou, com o motivo. */
    private fun tratadoDaFila(pendente: PedidoPendente, motivo: String, expirado: Boolean = false) = PedidoTratado(
        pendente.id,
        pendente.estadiaId,
        null,
        CaminhoDoPedido.INTERNET,
        false,
        motivo,
        agora(),
        null,
        null,
        expirado = expirado,
    )

    /** Pedido que já trouxe o documento pronto, ou ainda a montar pela estadia. */
    private suspend fun PedidoPelaRedeLocal.doPedido(): DocumentoImpresso? {
        // Without a ready document, the ticket is built from the stay.
        val documento = this.documento ?: return ticketDo()
        return DocumentoEmJson.deJson(documento)
    }

    /** Monta o ticket pela estadia; sem ela, usa o ticket que veio no pedido. */
    private suspend fun PedidoPelaRedeLocal.ticketDo(): TicketImpresso? =
        estadias.estadia(estadiaDoTicket)?.let(montar) ?: ticket

    private suspend fun imprimirETratar(
        pedidoId: String,
        estadiaId: String?,
        celularId: String?,
        caminho: CaminhoDoPedido,
        documento: DocumentoImpresso?,
    ): PedidoTratado {
        val resultado = documento?.let { imprimir(it) }
        return tratar(pedidoId, estadiaId, celularId, caminho, documento, resultado)
    }

    private suspend fun tratar(
        pedidoId: String,
        estadiaId: String?,
        celularId: String?,
        caminho: CaminhoDoPedido,
        documento: DocumentoImpresso?,
        resultado: ResultadoDaImpressao?,
    ): PedidoTratado {
        val impresso = resultado == ResultadoDaImpressao.Impresso
        // Sem resultado, não havia documento legível para imprimir.
        val motivo = when {
            impresso -> null
            // A null result only happens when there was no document to send.
            resultado == null -> DOCUMENTO_FORA_DO_FORMATO
            else -> resultado.mensagem
        }
        // Placa e número só existem quando o documento é um ticket.
        val ticket = documento as? TicketImpresso
        val tratado = PedidoTratado(
            pedidoId,
            estadiaId,
            celularId,
            caminho,
            impresso,
            motivo,
            agora(),
            ticket?.placa,
            ticket?.numero,
            documento?.descricao,
        )
        tratados.registrar(tratado)
        return tratado
    }

    companion object {
        /** Motivo da ficha quando não há documento legível para imprimir. */
        const val DOCUMENTO_FORA_DO_FORMATO = "Documento fora do formato"

        /** Motivo da ficha quando o pedido falhou por erro em todas as tentativas. */
        const val ERRO_NO_WINDOWS = "Erro ao imprimir no Windows"

        /** Prazo depois do qual um pedido da fila expira sem ser impresso. */
        val PRAZO_DO_PEDIDO_DA_FILA = 15.minutes

        /** Motivo da ficha do pedido expirado. */
        const val PEDIDO_EXPIRADO = "Pedido expirado: ignorado sem imprimir"

        /** Quantas tentativas um pedido recebe, contando a primeira. */
        const val MAXIMO_DE_TENTATIVAS = 3

        /** Intervalo antes de tentar de novo um pedido. */
        val ESPERA_ENTRE_TENTATIVAS = 20.seconds

        /** Resultados em que a impressora não está disponível: o pedido volta sem contar tentativa. */
        private val IMPRESSORA_AUSENTE =
            setOf(ResultadoDaImpressao.Desconectada, ResultadoDaImpressao.SemImpressora)

        /** Espera antes de recomeçar a coleta da fila depois de uma falha. */
        val ESPERA_DEPOIS_DO_ERRO = 5.seconds
    }

    /** O que aconteceu com um pedido novo da fila. */
    private sealed interface DaFila {
        data class Tratado(val tratado: PedidoTratado) : DaFila
        data object Esperando : DaFila
        data object DeNovo : DaFila
    }
}
