package com.normetra.operador.consulta

import com.normetra.operador.leitura.PermissaoDaCamera
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A conversa do leitor de QR: permissão, conferência do ticket, e o que acontece quando a
 * leitura passa. A conversa com o servidor vem atrás da interface `ConferenciaDoQR`.
 */
class LeitorDeQRDoTicket(
    private val conferencia: ConferenciaDoQR,
    private val escopo: CoroutineScope,
) {
    /**
     * Only this class writes the flow. Callers see the read-only estado.
     */
    private val atual = MutableStateFlow<LeituraDoQR?>(null)

    /** `null` enquanto o leitor está fechado. */
    val estado: StateFlow<LeituraDoQR?> = atual.asStateFlow()

    /** Abre o leitor sem qualquer leitura na conta. */
    fun abrir() {
        // A fresh state sets the camera back to VERIFICANDO and clears ultimoLido.
        atual.value = LeituraDoQR()
    }

    /** Fecha o leitor e esquece o estado: a próxima abertura começa limpa. */
    fun fechar() {
        atual.value = null
    }

    /**
     * A tela conferiu a permissão da câmera ao abrir o leitor.
     */
    fun permissaoVerificada(concedida: Boolean) {
        editar { it.copy(camera = it.camera.verificada(concedida)) }
    }

    /** A resposta ao pedido de permissão da câmera. */
    fun permissaoRespondida(concedida: Boolean) {
        editar { it.copy(camera = it.camera.respondida(concedida)) }
    }

    /** Mostra o motivo da recusa e encerra a conferência. */
    fun recusar(motivo: String) {
        editar { it.copy(motivo = motivo, conferindo = false) }
    }

    /**
     * Confere no servidor o texto que o scanner leu. Exige o leitor aberto, a câmera concedida e
     * nada sendo conferido; um texto igual ao último lido não é conferido de novo.
     *
     * [aoValido] roda quando o servidor aceita o ticket.
     */
    fun qrLido(conteudo: String?, aoValido: suspend (QRConferido.Valido) -> Unit) {
        // Scans that arrive while the reader is closed are ignored.
        val leitura = atual.value ?: return
        if (conteudo == null || leitura.conferindo) return
        if (leitura.camera != PermissaoDaCamera.CONCEDIDA) return
        if (conteudo == leitura.ultimoLido) return
        // This is marked before launching, so scans during the request are dropped. ultimoLido
        // survives recusar, so a refused code can only be sent again after the reader is reopened.
        editar { it.copy(conferindo = true, ultimoLido = conteudo) }
        escopo.launch {
            val conferido = conferencia.conferir(conteudo)
            // O leitor foi fechado enquanto o servidor respondia: a resposta é descartada.
            if (atual.value == null) return@launch
            when (conferido) {
                is QRConferido.Recusado -> recusar(conferido.motivo)
                is QRConferido.Valido -> aoValido(conferido)
            }
        }
    }

    private fun editar(mudanca: (LeituraDoQR) -> LeituraDoQR) {
        // A null state stays null. An edit arriving after fechar, such as a late permission answer
        // or refusal, never reopens the reader.
        atual.update { it?.let(mudanca) }
    }
}
