package com.normetra.operador.recibo

import com.normetra.operador.impressao.EstadiaDoPedido
import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.ticket.DocumentoImpresso
import com.normetra.ticket.ReciboImpresso
import com.normetra.ticket.TomadorDoRecibo
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.normetra.operador.impressao.mensagem

/**
 * A reedição do recibo de uma estadia: o recibo vem do servidor, o operador pode ajustar o nome e
 * o CPF ou CNPJ do cliente, e a impressão sai com o que estiver gravado.
 */
class ReciboViewModel(
    /** O ciclo de vida da tela. */
    private val escopo: CoroutineScope,
    /**
     * Onde a gravação do cliente e a impressão rodam, desacopladas da tela: seguem mesmo que o
     * operador saia dela antes de o servidor responder.
     */
    private val escopoDaGravacao: CoroutineScope,
    private val estadiaId: String,
    private val unidadeId: String,
    private val permissoes: PermissoesDoRecibo,
    private val recibos: RecibosDaEstadia,
    private val imprimir: suspend (DocumentoImpresso, EstadiaDoPedido) -> ResultadoDaImpressao,
    private val agora: () -> Instant,
) {
    /** O que o operador edita, separado do que o servidor calculou. */
    private val edicao = MutableStateFlow(EdicaoDoRecibo())

    /**
     * Stays null until the permission flow first emits. The state treats null as still loading,
     * and only true as permission to edit.
     */
    private val gravacaoPermitida: StateFlow<Boolean?> =
        permissoes.gravarCliente.stateIn(escopo, SharingStarted.Eagerly, initialValue = null)

    val estado: StateFlow<EstadoDoRecibo> =
        combine(gravacaoPermitida, edicao) { gravar, ed ->
            val editavel = gravar == true
            // The form is editable only when there is no notice. So read-only mode blocks editing
            // even when the role would allow saving.
            val aviso = avisoDoFormulario(editavel)
            EstadoDoRecibo(
                carregando = gravar == null || !ed.carregado,
                indisponivel = ed.indisponivel,
                cliente = ed.cliente,
                editavel = aviso == null,
                avisoDoFormulario = aviso,
                avisoDoCliente = ed.dados?.avisoDoCliente,
                erroDoNome = ed.erroDoNome,
                erroDoDocumento = ed.erroDoDocumento,
                trabalhando = ed.trabalhando,
                erro = ed.erro,
                resultado = ed.resultado,
            )
        }.stateIn(escopo, SharingStarted.Eagerly, EstadoDoRecibo())

    init {
        escopo.launch {
            // Both outcomes set carregado. This replaces the whole edit state, so nothing typed
            // earlier survives the load.
            edicao.value = when (val busca = recibos.buscar(estadiaId)) {
                is BuscaDoRecibo.Achado -> EdicaoDoRecibo(
                    carregado = true,
                    dados = busca.dados,
                    cliente = ClienteDigitado.preenchido(busca.dados.tomador),
                )
                is BuscaDoRecibo.Indisponivel ->
                    EdicaoDoRecibo(carregado = true, indisponivel = busca.motivo)
            }
        }
    }

    private fun avisoDoFormulario(editavel: Boolean): String? = when {
        // O modo somente leitura vem antes do papel: um só aviso para o bloqueio.
        permissoes.somenteLeitura ->
            "Rede em modo somente leitura: o recibo sai com o nome e o CPF ou CNPJ já gravados."
        !editavel ->
            "Seu papel nesta unidade não permite gravar o nome e o CPF ou CNPJ: " +
                "o recibo sai com os já gravados."
        else -> null
    }

    fun editarNome(nome: String) = editar { it.copy(cliente = it.cliente.copy(nome = nome), erroDoNome = null) }

    fun editarDocumento(documento: String) = editar {
        it.copy(cliente = it.cliente.copy(documento = documento), erroDoDocumento = null)
    }

    private fun editar(jeito: (EdicaoDoRecibo) -> EdicaoDoRecibo) {
        // Edits are ignored while a save or print is running, so the typed data cannot drift from
        // the client being saved.
        if (!estado.value.editavel || edicao.value.trabalhando) return
        // Um novo estado pede uma nova decisão: não ficam de pé a mensagem nem o recibo de quando
        // os dados ainda eram outros.
        edicao.update { jeito(it).copy(erro = null, resultado = null) }
    }

    /**
     * Grava o cliente deste recibo (quando ele difere do já gravado) e depois imprime.
     */
    fun imprimir() {
        val atual = estado.value
        val ed = edicao.value
        val dados = ed.dados ?: return
        if (!atual.podeImprimir) return

        // When the form is locked, the typed fields are ignored and the receipt goes out with the
        // client already saved.
        val tomador: TomadorDoRecibo? = if (atual.editavel) ed.cliente.tomador else dados.tomador
        // Null means the typed name or document failed validation. Field errors are shown only
        // now, not on every keystroke.
        if (tomador == null) {
            edicao.update {
                it.copy(
                    erroDoNome = it.cliente.erroDoNome,
                    erroDoDocumento = it.cliente.erroDoDocumento,
                    erro = null,
                    resultado = null,
                )
            }
            return
        }
        // Marca o trabalho antes de lançar a gravação e a impressão.
        edicao.update { it.copy(trabalhando = true, erro = null, resultado = null) }
        escopoDaGravacao.launch {
            // An unchanged client skips the server, so a locked form never triggers a save.
            if (tomador != dados.tomador) {
                val erro = recibos.gravarTomador(dados, tomador)
                if (erro != null) {
                    // A failed save stops here without printing, so the receipt never shows a
                    // client the server rejected.
                    edicao.update { it.copy(trabalhando = false, erro = erro) }
                    return@launch
                }
                // O tomador gravado passa a ser o oficial deste recibo.
                edicao.update { it.copy(dados = dados.copy(tomador = tomador)) }
            }
            val estadia = EstadiaDoPedido(estadiaId, unidadeId, dados.conteudo.estadia.treinamento)
            // agora() is read after any save, so the timestamp is the moment of printing.
            val resultado = imprimir(ReciboImpresso(dados.conteudo, tomador, agora()), estadia)
            edicao.update { it.copy(trabalhando = false, resultado = resultado) }
        }
    }
}

// Campo livre que o operador preenche, ali no caixa: o nome tem de 2 a 120 letras.
private const val MENOR_NOME = 2

private const val MAIOR_NOME = 120

internal val ESPACOS = Regex("\\s+")

const val DOCUMENTO_INVALIDO = "CPF ou CNPJ inválido. Confira os números."

/**
 * This text repeats the 2 and 120 from MENOR_NOME and MAIOR_NOME, so it has to change along with
 * them.
 */
internal const val NOME_INVALIDO = "O nome precisa ter de 2 a 120 caracteres."

private const val SOMENTE_LEITURA =
    "Rede em modo somente leitura: o recibo sai com o nome e o CPF ou CNPJ já gravados."

private const val SEM_PERMISSAO =
    "Seu papel nesta unidade não permite gravar o nome e o CPF ou CNPJ: o recibo sai com os já gravados."

private const val RECIBO_IMPRESSO = "Recibo impresso."

private const val FALHA_NA_IMPRESSAO = "Não foi possível imprimir o recibo. Tente de novo."

private const val RECIBO_NA_FILA =
    "Recibo enviado ao Windows pela internet: sai na impressora dele quando ele receber."

private const val RECIBO_NAO_SAIU_NO_WINDOWS = "O Windows não imprimiu o recibo."

/**
 * A mensagem que vai para o dialogo do recibo depois que ele manda imprimir.
 * Os casos que o recibo nao trata de forma propria caem na mensagem geral da impressao.
 */
val ResultadoDaImpressao.mensagemDoRecibo: String
    get() = when (this) {
        // Only these four outcomes get receipt text; any other falls to the general print message.
        // A null motivo is dropped, leaving the fixed sentence without a trailing space.
        ResultadoDaImpressao.Impresso -> RECIBO_IMPRESSO
        is ResultadoDaImpressao.Falha -> FALHA_NA_IMPRESSAO
        is ResultadoDaImpressao.NaFila -> RECIBO_NA_FILA
        is ResultadoDaImpressao.FalhouNoWindows -> listOfNotNull(
            RECIBO_NAO_SAIU_NO_WINDOWS,
            motivo,
        ).joinToString(" ")
        else -> mensagem
    }
