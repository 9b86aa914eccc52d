/*
 * Prints documents fetched from a server for whatever target the given flow currently offers, and
 * publishes progress as a StateFlow for a screen. The target flow is collected eagerly into a
 * StateFlow, so the parameterless print call can read its latest value. A single MutableStateFlow
 * of progress is combined with that target into the screen state. A print call marks progress
 * busy, then a coroutine on the second scope fetches the document, prints its copies in order, and
 * replaces the progress with a success or failure message. The companion builds four variants that
 * differ only in the target flow, the fetch function and the text set.
 */
package com.normetra.operador.documento

import com.normetra.operador.impressao.EstadiaDoPedido
import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.operador.impressao.mensagem
import com.normetra.ticket.DocumentoImpresso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Imprime documentos montados pelo servidor: busca o documento do alvo disponível e imprime as
 * suas vias, expondo o andamento em [estado].
 */
class ImpressaoDoServidorViewModel<T : Any>(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    alvo: Flow<T?>,
    private val buscar: suspend (T) -> BuscaDoDocumento,
    private val imprimir: suspend (DocumentoImpresso, EstadiaDoPedido) -> ResultadoDaImpressao,
    private val unidadeId: String,
    private val treinamento: () -> Boolean,
    private val textos: TextosDoDocumento,
) {

    /**
     * Progress shared by imprimir, the launched coroutine and dispensar. Its ocupado flag is what
     * turns away a new print while one is running.
     */
    private val andamento = MutableStateFlow(Andamento())

    /**
     * Starts eagerly with null, so until the source flow emits nothing counts as available and
     * imprimir() does nothing.
     */
    private val disponivel: StateFlow<T?> = alvo.stateIn(escopo, SharingStarted.Eagerly, null)

    /** Junta o alvo disponível e o andamento da impressão no estado que a tela mostra. */
    val estado: StateFlow<EstadoDaImpressaoDoServidor> =
        combine(disponivel, andamento) { atual, feito ->
            EstadoDaImpressaoDoServidor(
                disponivel = atual != null,
                ocupado = feito.ocupado,
                mensagem = feito.mensagem,
                falhou = feito.falhou,
            )
        }.stateIn(escopo, SharingStarted.Eagerly, EstadoDaImpressaoDoServidor())

    /** Imprime o alvo disponível agora, se houver. */
    fun imprimir() {
        // With a null target nothing happens. Otherwise it delegates to the overload, which
        // applies the busy check.
        disponivel.value?.let(::imprimir)
    }

    /**
     * Pede o documento e imprime, numa corrotina de [escopoDaGravacao]. Ignorado enquanto outra
     * impressão está em andamento; a tela acompanha o resultado por [estado].
     */
    fun imprimir(alvo: T) {
        // A call made while busy is dropped silently and leaves the current message untouched.
        if (andamento.value.ocupado) return
        // Set before launching so the screen shows busy with the montando text at once, and so a
        // repeated call is rejected even before the fetch has started.
        andamento.value = Andamento(ocupado = true, mensagem = textos.montando)
        // The fetch and printing run on escopoDaGravacao, not on escopo, which only holds the
        // state flows.
        escopoDaGravacao.launch {
            // Both outcomes replace the whole progress value. Achado prints the copies and stores
            // their summary; Indisponivel shows the server's reason marked as a failure.
            when (val busca = buscar(alvo)) {
                is BuscaDoDocumento.Achado -> andamento.value = resultado(busca.vias)
                is BuscaDoDocumento.Indisponivel ->
                    andamento.value = Andamento(mensagem = busca.motivo, falhou = true)
            }
        }
    }

    /** Limpa a mensagem, a não ser que uma impressão esteja em andamento. */
    fun dispensar() {
        // update applies the check and the reset as one step, so a message from a running print is
        // never cleared while ocupado is true.
        andamento.update { atual -> if (atual.ocupado) atual else Andamento() }
    }

    /**
     * As vias saem uma por uma; à primeira falha o resto não é tentado. Uma via que fica na fila
     * não interrompe as seguintes.
     */
    private suspend fun resultado(vias: List<DocumentoImpresso>): Andamento {
        // One EstadiaDoPedido serves every copy, with no stay id. treinamento is read once here,
        // so all copies in this run share the same flag.
        val estadia = EstadiaDoPedido(estadiaId = null, unidadeId = unidadeId, treinamento = treinamento())
        // Records whether any copy was queued. It is only consulted after every copy came back
        // Impresso or NaFila.
        var naFila = false
        // Any other result ends the loop with a return out of resultado, and the remaining copies
        // are not tried. A failure at index 0 gives the bare message. At index 1, falha prefixes
        // "Só a primeira via saiu.". At index 3 the prefix is "Só as primeiras 3 vias saíram.",
        // since indices 0 to 2 came first. For FalhouNoWindows, falha joins naoSaiuNoWindows and
        // the motivo with a space, leaving out a null motivo.
        vias.forEachIndexed { indice, via ->
            when (val resultado = imprimir(via, estadia)) {
                // A printed copy needs nothing recorded; the loop moves to the next one.
                ResultadoDaImpressao.Impresso -> {}
                is ResultadoDaImpressao.NaFila -> naFila = true
                else -> return Andamento(
                    mensagem = falha(resultado, depoisDeUmaVia = indice == 1).let { texto ->
                        if (indice > 1) "Só as primeiras $indice vias saíram. $texto" else texto
                    },
                    falhou = true,
                )
            }
        }
        // Reached only when no copy failed. Any queued copy makes the naFila text win over
        // impresso, and an empty list ends here with impresso.
        return Andamento(mensagem = if (naFila) textos.naFila else textos.impresso)
    }

    /** A mensagem de falha mostrada ao operador. */
    private fun falha(resultado: ResultadoDaImpressao, depoisDeUmaVia: Boolean) =
        when (resultado) {
            is ResultadoDaImpressao.FalhouNoWindows ->
                listOfNotNull(textos.naoSaiuNoWindows, resultado.motivo).joinToString(" ")
            is ResultadoDaImpressao.Falha -> textos.falha
            else -> resultado.mensagem
        }.let { texto ->
            if (depoisDeUmaVia) "Só a primeira via saiu. $texto" else texto
        }

    /**
     * Each factory supplies a target flow and a fetch function. relatorioDoDia maps the Boolean to
     * Unit or null, so the report is available exactly while permitido is true, and its fetch
     * reads treinamento() again at fetch time.
     */
    companion object {

        /** O relatório do dia, disponível enquanto [permitido] for verdadeiro. */
        fun relatorioDoDia(
            escopo: CoroutineScope,
            escopoDaGravacao: CoroutineScope,
            permitido: Flow<Boolean>,
            servidor: DocumentosDoServidor,
            imprimir: suspend (DocumentoImpresso, EstadiaDoPedido) -> ResultadoDaImpressao,
            unidadeId: String,
            treinamento: () -> Boolean,
        ) = ImpressaoDoServidorViewModel(
            escopo = escopo,
            escopoDaGravacao = escopoDaGravacao,
            alvo = permitido.map { liberado -> if (liberado) Unit else null },
            buscar = { servidor.relatorioDoDia(treinamento()) },
            imprimir = imprimir,
            unidadeId = unidadeId,
            treinamento = treinamento,
            textos = TextosDoDocumento.RELATORIO,
        )

        /** O comprovante do caixa. */
        fun comprovanteDoCaixa(
            escopo: CoroutineScope,
            escopoDaGravacao: CoroutineScope,
            caixa: Flow<String?>,
            servidor: DocumentosDoServidor,
            imprimir: suspend (DocumentoImpresso, EstadiaDoPedido) -> ResultadoDaImpressao,
            unidadeId: String,
            treinamento: () -> Boolean,
        ) = ImpressaoDoServidorViewModel(
            escopo = escopo,
            escopoDaGravacao = escopoDaGravacao,
            alvo = caixa,
            buscar = servidor::comprovanteDoCaixa,
            imprimir = imprimir,
            unidadeId = unidadeId,
            treinamento = treinamento,
            textos = TextosDoDocumento.COMPROVANTE,
        )

        /** O comprovante de um caixa fechado. */
        fun comprovanteDoFechamento(
            escopo: CoroutineScope,
            escopoDaGravacao: CoroutineScope,
            caixaFechado: Flow<String?>,
            servidor: DocumentosDoServidor,
            imprimir: suspend (DocumentoImpresso, EstadiaDoPedido) -> ResultadoDaImpressao,
            unidadeId: String,
            treinamento: () -> Boolean,
        ) = ImpressaoDoServidorViewModel(
            escopo = escopo,
            escopoDaGravacao = escopoDaGravacao,
            alvo = caixaFechado,
            buscar = servidor::comprovanteDoFechamento,
            imprimir = imprimir,
            unidadeId = unidadeId,
            treinamento = treinamento,
            textos = TextosDoDocumento.COMPROVANTE,
        )

        /** O comprovante de um movimento registrado. */
        fun comprovanteDoMovimento(
            escopo: CoroutineScope,
            escopoDaGravacao: CoroutineScope,
            registrado: Flow<String?>,
            servidor: DocumentosDoServidor,
            imprimir: suspend (DocumentoImpresso, EstadiaDoPedido) -> ResultadoDaImpressao,
            unidadeId: String,
            treinamento: () -> Boolean,
        ) = ImpressaoDoServidorViewModel(
            escopo = escopo,
            escopoDaGravacao = escopoDaGravacao,
            alvo = registrado,
            buscar = servidor::comprovanteDoMovimento,
            imprimir = imprimir,
            unidadeId = unidadeId,
            treinamento = treinamento,
            textos = TextosDoDocumento.COMPROVANTE,
        )
    }
}
