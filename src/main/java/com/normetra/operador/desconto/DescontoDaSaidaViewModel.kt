package com.normetra.operador.desconto

import com.normetra.operador.autorizacao.AutorizacaoOnline
import com.normetra.operador.autorizacao.AutorizacaoPedida
import com.normetra.operador.autorizacao.ResultadoDaAutorizacao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Mensagens do desconto da saída.
private const val SEM_COBRANCA = "A cobrança mudou. Abra o desconto de novo."
private const val SEM_MOTIVO = "Informe o motivo do desconto."
private const val SEM_VALOR = "Informe o valor do desconto."
private const val ACIMA_DO_TOTAL = "O desconto é maior que o valor a cobrar."
/**
 * Unlike the other messages, this one names a way forward: online supervisor approval.
 */
private const val ACIMA_DO_LIMITE =
    "Acima do limite do seu papel: um supervisor precisa autorizar com e-mail e senha (com internet)."

/**
 * Estado e ações do lançamento do desconto pela UI.
 *
 * As operações que esperam por resposta (busca do voucher, conferência do
 * limite do papel e autorização online) rodam em [escopoDaGravacao]; as
 * demais só mudam o formulário e chamam a [aplicacao] na hora.
 */
class DescontoDaSaidaViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    private val aplicacao: AplicacaoDoDesconto,
    convenios: Flow<List<DescontoEscolhido>>,
    private val buscarVoucher: suspend (String) -> BuscaDoVoucher,
    podeDarManual: Flow<Boolean>,
    private val limites: suspend () -> List<LimiteDoPapel>,
    private val autorizacao: AutorizacaoOnline,
    private val unidadeId: String,
) {
    private val formulario = MutableStateFlow(FormularioDoDesconto())

    /**
     * This starts eagerly so that `value` is already live when `lancarManual` reads it. Until the
     * first emission it is false, and every manual then needs a supervisor.
     */
    private val manualPermitido: StateFlow<Boolean> = podeDarManual.stateIn(
        escopo,
        SharingStarted.Eagerly,
        false,
    )

    /**
     * `combine` waits for both flows. Until `convenios` emits, the UI sees the empty
     * `EstadoDoDesconto()`.
     */
    val estado: StateFlow<EstadoDoDesconto> = combine(convenios, formulario) { convenios, formulario ->
        EstadoDoDesconto(convenios, formulario)
    }.stateIn(escopo, SharingStarted.Eagerly, EstadoDoDesconto())

    /** Escolher o convênio É aplicar. */
    fun escolherConvenio(convenio: DescontoEscolhido) {
        aplicar { aplicacao.escolherDesconto(convenio) }
    }

    /** Tira o desconto escolhido. */
    fun tirarDescontoEscolhido() {
        aplicar { aplicacao.escolherDesconto(null) }
    }

    /** Tira o desconto manual. */
    fun tirarManual() {
        aplicar { aplicacao.lancarManual(null) }
    }

    // --- O voucher ---

    fun digitarVoucher(codigo: String) {
        formulario.update { it.copy(codigoDoVoucher = codigo, erro = null) }
    }

    /**
     * Busca o voucher digitado e, se encontrado, o escolhe como desconto.
     * Um segundo toque durante a busca é ignorado.
     */
    fun aplicarVoucher() {
        val atual = formulario.value
        if (atual.buscandoVoucher) return
        // The flag is set before the launch, so a second tap already finds it true.
        formulario.value = atual.copy(buscandoVoucher = true, erro = null)
        escopoDaGravacao.launch {
            // This searches the code captured at tap time. Typing during the search does not
            // change what is looked up.
            when (val busca = buscarVoucher(atual.codigoDoVoucher)) {
                is BuscaDoVoucher.Encontrado -> {
                    // The flag is cleared before applying. If the charge changed, `aplicar` shows
                    // its error with the search already finished.
                    formulario.update { it.copy(codigoDoVoucher = "", buscandoVoucher = false) }
                    aplicar { aplicacao.escolherDesconto(busca.desconto) }
                }
                is BuscaDoVoucher.Recusado ->
                    formulario.update { it.copy(buscandoVoucher = false, erro = busca.mensagem) }
            }
        }
    }

    // --- A manual ---

    fun escolherTipoDoManual(tipo: TipoDoManual) {
        editarManual { it.copy(tipoDoManual = tipo) }
    }

    fun teclarValor(digito: Char) {
        editarManual { it.copy(valorDoManual = it.valorDoManual.teclar(digito)) }
    }

    fun apagarValor() {
        editarManual { it.copy(valorDoManual = it.valorDoManual.apagar()) }
    }

    fun digitarMotivo(motivo: String) {
        editarManual { it.copy(motivo = motivo) }
    }

    /**
     * Valida o manual na hora; a conferência do limite do papel roda em
     * [escopoDaGravacao]. Fora do limite, pede a autorização de um supervisor.
     */
    fun lancarManual() {
        val atual = formulario.value
        // Um clique enquanto o supervisor está sendo pedido não pode pedir a
        // autorização duas vezes.
        if (atual.pedindoAutorizacao) return
        val desconto = aplicacao.base()
        if (desconto == null) {
            mostrarErro("A cobrança mudou. Abra o desconto de novo.")
            return
        }
        // O valor é calculado uma vez: o digitado, ou todo o disponível na
        // cortesia.
        val valor = atual.valorPedido(desconto)
        atual.problemaDoManual(valor, desconto)?.let {
            mostrarErro(it)
            return
        }

        escopoDaGravacao.launch {
            // `limites()` is only called when the manual is allowed, because `&&` short-circuits.
            // An empty list of limits never fits, so the request goes to a supervisor.
            val dentroDoLimite = manualPermitido.value &&
                limites().any { it.cabe(valor, desconto.brutoDoLimite(valor)) }
            if (dentroDoLimite) {
                aplicarManual(atual, valor, AutorizacaoDoDesconto(MetodoDeAutorizacao.DENTRO_LIMITE))
                return@launch
            }
            // Sem permissão de manual ou acima do limite do papel: pede a
            // autorização de um supervisor.
            formulario.update {
                it.copy(
                    pedindoAutorizacao = true,
                    erro = "Acima do limite do seu papel: um supervisor precisa autorizar com e-mail e senha (com internet).",
                )
            }
        }
    }

    // --- A autorização do supervisor ---

    fun digitarEmailDoAutorizador(email: String) {
        formulario.update { it.copy(emailDoAutorizador = email, erro = null) }
    }

    fun digitarSenhaDoAutorizador(senha: String) {
        formulario.update { it.copy(senhaDoAutorizador = senha, erro = null) }
    }

    /**
     * Pede ao servidor a autorização com o e-mail e a senha do supervisor.
     * Ignorado fora do pedido de autorização ou com um pedido em curso.
     */
    fun autorizarOnline() {
        val atual = formulario.value
        if (!atual.pedindoAutorizacao || atual.autorizando) return
        // While `autorizando` is true, another tap and `cancelarAutorizacao` are both ignored.
        formulario.value = atual.copy(autorizando = true, erro = null)
        escopoDaGravacao.launch {
            when (
                val resultado = autorizacao.autorizar(
                    unidadeId = unidadeId,
                    pedido = AutorizacaoPedida.DESCONTO,
                    email = atual.emailDoAutorizador,
                    senha = atual.senhaDoAutorizador,
                )
            ) {
                is ResultadoDaAutorizacao.Autorizada -> autorizado(resultado.usuarioId)
                is ResultadoDaAutorizacao.Recusada -> formulario.update {
                    // A senha do supervisor NÃO segue no estado depois do erro.
                    it.copy(senhaDoAutorizador = "", autorizando = false, erro = resultado.mensagem)
                }
            }
        }
    }

    /**
     * Desiste do pedido de autorização sem mexer no desconto. Ignorado
     * enquanto a autorização está em curso.
     */
    fun cancelarAutorizacao() {
        formulario.update {
            if (it.autorizando) it
            else it.copy(
                pedindoAutorizacao = false,
                emailDoAutorizador = "",
                senhaDoAutorizador = "",
                erro = null,
            )
        }
    }

    private fun autorizado(supervisorId: String) {
        // The form is read after the server replied. This still works because the manual fields
        // could not change while `pedindoAutorizacao` was true.
        val atual = formulario.value
        // Se a cobrança mudou durante a autorização, nada é lançado: o
        // operador refaz.
        val desconto = aplicacao.base()
        if (desconto == null) {
            formulario.update {
                it.copy(autorizando = false, erro = "A cobrança mudou. Abra o desconto de novo.")
            }
            return
        }
        aplicarManual(
            atual = atual,
            valor = atual.valorPedido(desconto),
            autorizacao = AutorizacaoDoDesconto(MetodoDeAutorizacao.ONLINE, supervisorId),
        )
    }

    private fun aplicarManual(atual: FormularioDoDesconto, valor: Long, autorizacao: AutorizacaoDoDesconto) {
        // Resetting the whole form also clears `pedindoAutorizacao`, `autorizando` and the
        // supervisor's e-mail and password before the discount is handed over.
        formulario.value = FormularioDoDesconto()
        aplicacao.lancarManual(
            DescontoManualDaSaida(
                tipo = atual.tipoDoManual,
                valor = valor,
                motivo = atual.motivo.trim(),
                autorizacao = autorizacao,
            ),
        )
    }

    /**
     * A cortesia ignores the typed value. With 1500 available, the discount is 1500.
     */
    private fun FormularioDoDesconto.valorPedido(base: BaseDoDesconto): Long =
        if (tipoDoManual == TipoDoManual.CORTESIA) base.disponivel else valorDoManual.centavos

    /**
     * The checks run in order and only the first problem is shown. With 1000 available and 1200
     * typed, the message is "maior que o valor a cobrar".
     */
    private fun FormularioDoDesconto.problemaDoManual(valor: Long, base: BaseDoDesconto): String? = when {
        motivo.isBlank() -> "Informe o motivo do desconto."
        valor <= 0L -> "Informe o valor do desconto."
        valor > base.disponivel -> "O desconto é maior que o valor a cobrar."
        else -> null
    }

    private fun aplicar(mudanca: () -> Unit) {
        // The charge is checked before the message is cleared, so on failure the error replaces
        // the old message and `mudanca` never runs.
        if (aplicacao.base() == null) {
            mostrarErro("A cobrança mudou. Abra o desconto de novo.")
            return
        }
        formulario.update { it.copy(erro = null) }
        mudanca()
    }

    private fun editarManual(mudanca: (FormularioDoDesconto) -> FormularioDoDesconto) {
        // Com a autorização pendente, o manual não muda.
        formulario.update { if (it.pedindoAutorizacao) it else mudanca(it).copy(erro = null) }
    }

    private fun mostrarErro(mensagem: String) {
        formulario.update { it.copy(erro = mensagem) }
    }
}
