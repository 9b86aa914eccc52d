/*
 * Drives one screen's withdrawal request. estado combines the permission flow with local send
 * progress. pedir runs one request at a time on the write scope, and limpar hides the result
 * message.
 */
package com.normetra.operador.fila

import com.powersync.PowerSyncException
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PedidoDeRetiradaViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    permissao: Flow<Boolean>,
    somenteLeitura: Boolean,
    private val acoes: AcoesDaFila,
    private val usuarioId: String,
    private val agora: () -> Instant,
) {
    private val envio = MutableStateFlow(Envio())

    /**
     * A request is permitted only when the flow allows it and the screen is not read-only. Eagerly
     * starts collecting at once, so pedir reads a live value even when nothing else observes
     * estado.
     */
    val estado: StateFlow<EstadoDoPedidoDeRetirada> =
        combine(permissao, envio) { pode, atual ->
            EstadoDoPedidoDeRetirada(
                permitido = pode && !somenteLeitura,
                enviando = atual.enviando,
                mensagem = atual.mensagem,
            )
        }.stateIn(escopo, SharingStarted.Eagerly, EstadoDoPedidoDeRetirada())

    fun pedir(estadiaId: String) {
        // Ignores calls while a request is not permitted or while a send is still running, so only
        // one request is in flight.
        if (!estado.value.permitido || envio.value.enviando) return
        envio.value = Envio(enviando = true)
        escopoDaGravacao.launch {
            val mensagem = try {
                // Only PowerSyncException is turned into a retry message here; the message for any
                // other outcome comes from MensagensDaFila.
                MensagensDaFila.da(acoes.solicitar(estadiaId, usuarioId, agora()))
            } catch (e: PowerSyncException) {
                "N\u00e3o foi poss\u00edvel gravar no aparelho. Tente de novo."
            }
            // Ends the send, so pedir works again, and keeps the message until limpar.
            envio.value = Envio(mensagem = mensagem)
        }
    }

    fun limpar() { envio.update { it.copy(mensagem = null) } }
}
