package com.normetra.operador.estorno

import com.normetra.operador.caixa.CaixaDaOperacao
import com.normetra.operador.caixa.DecisaoDoCaixa
import com.normetra.operador.caixa.ImpedimentoDoCaixa
import com.normetra.operador.dinheiro.Reais
import com.normetra.operador.dinheiro.ValorDigitado
import com.normetra.operador.patio.HorarioDaUnidade
import com.powersync.PowerSyncException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val INFORME_O_VALOR = "Informe o valor do estorno."
private const val INFORME_O_MOTIVO = "Informe o motivo do estorno."
private const val SEM_CAIXA =
    "Estorno em dinheiro sai do seu caixa aberto neste aparelho: abra o caixa para estornar."
private const val SEM_CAIXA_DA_UNIDADE =
    "Estorno em dinheiro sai do caixa da unidade: abra o caixa da unidade para estornar."
private const val MODO_DIFERENTE =
    "O pagamento e o seu caixa estão em modos diferentes (treinamento e normal): o estorno em " +
        "dinheiro sai de caixa do mesmo modo."
private const val DO_SEU_CAIXA = ": o valor sai do seu caixa"
private const val DO_CAIXA_DA_UNIDADE = ": o valor sai do caixa da unidade"
private const val PAGAMENTO_SUMIU = "Este pagamento não está mais no aparelho."
private const val ERRO_AO_GRAVAR = "Não foi possível gravar o estorno no aparelho. Tente de novo."

/**
 * A tela de estorno: escolhe um pagamento, diz o valor e o motivo,
 * e grava o pedido pelo [RegistroDeEstorno].
 *
 * @param escopo o ciclo de vida da tela (juntar os fluxos).
 * @param escopoDaGravacao o escopo em que a gravação roda, separado
 *   do da tela.
 * @param somenteLeitura a tela só mostra, não estorna.
 */
class EstornoViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    pagamentos: Flow<List<PagamentoEstornavel>>,
    caixa: Flow<CaixaDaOperacao>,
    permissao: Flow<Boolean>,
    private val somenteLeitura: Boolean,
    private val registro: RegistroDeEstorno,
    private val horario: HorarioDaUnidade,
) {

    private val edicao = MutableStateFlow(EdicaoDoEstorno())

    /**
     * This stays null until pagamentos, caixa and permissao have each emitted at least once. Until
     * then every action returns early and estado keeps its default.
     */
    private val doBanco = combine(pagamentos, caixa, permissao, ::DoBancoDoEstorno)
        .stateIn(escopo, SharingStarted.Eagerly, null)

    /** O estado da tela, juntando o banco local e a edição do operador. */
    val estado: StateFlow<EstadoDoEstorno> = combine(doBanco, edicao) { banco, editado ->
        if (banco == null) return@combine EstadoDoEstorno()
        // escolhido is looked up again on every emission. If the payment leaves the list it
        // becomes null, and estornar shows PAGAMENTO_SUMIU.
        EstadoDoEstorno(
            situacao = situacaoDe(banco),
            pagamentos = banco.pagamentos.map { PagamentoNaLista(it, horario.daEntrada(it.pagoEm)) },
            escolhido = banco.pagamentos.firstOrNull { it.id == editado.escolhido },
            valor = editado.valor,
            motivo = editado.motivo,
            gravando = editado.gravando,
            erro = editado.erro,
            confirmacao = editado.confirmacao,
        )
    }.stateIn(escopo, SharingStarted.Eagerly, EstadoDoEstorno())

    /** Abre o pedido de estorno de um pagamento: o valor começa cheio. */
    fun escolher(pagamentoId: String) {
        if (edicao.value.gravando) return
        val banco = doBanco.value ?: return
        val pagamento = banco.pagamentos.firstOrNull { it.id == pagamentoId } ?: return
        // Choosing resets the whole edit, dropping the earlier reason, error and confirmation. The
        // value starts at the full disponivel.
        edicao.value = EdicaoDoEstorno(
            escolhido = pagamento.id,
            valor = ValorDigitado(pagamento.disponivel),
        )
    }

    /** Digita um dígito do valor. */
    fun teclar(digito: Char) = editar { it.copy(valor = it.valor.teclar(digito)) }

    /** Apaga um dígito do valor. */
    fun apagar() = editar { it.copy(valor = it.valor.apagar()) }

    /** Escreve o motivo. O campo devolve o que o operador digitou. */
    fun escreverMotivo(texto: String) = editar { it.copy(motivo = texto) }

    /** Volta à lista: não estorna nada. */
    fun voltar() {
        if (edicao.value.gravando) return
        edicao.value = EdicaoDoEstorno()
    }

    /**
     * Estorna o pedido: valida valor, motivo e caixa na tela e grava
     * o estorno em [escopoDaGravacao].
     */
    fun estornar() {
        val atual = edicao.value
        if (atual.gravando) return
        val banco = doBanco.value ?: return
        val situacao = situacaoDe(banco)
        // The situation is checked again at the moment of the action, because permission can
        // change after the screen was drawn.
        if (situacao != SituacaoDoEstorno.LIBERADO) {
            mostrarErro(situacao.aviso)
            return
        }
        val pedido = banco.pagamentos.firstOrNull { it.id == atual.escolhido } ?: run {
            mostrarErro(PAGAMENTO_SUMIU)
            return
        }
        // A reason of only spaces counts as empty. The trimmed text is what gets recorded.
        val motivo = atual.motivo.trim()
        val valor = atual.valor.centavos
        // The first failing rule wins, in this order: value, then the available limit, then
        // reason, then caixa. With value 0 and an empty reason, only INFORME_O_VALOR is shown.
        // With disponivel 5000, typing 5001 is refused and 5000 passes.
        val erro = when {
            valor == 0L -> INFORME_O_VALOR
            valor > pedido.disponivel ->
                "O estorno passa do valor pago: dá para estornar até " +
                    "${Reais.formatar(pedido.disponivel)}."
            motivo.isEmpty() -> INFORME_O_MOTIVO
            // Só o estorno em dinheiro depende do caixa.
            !pedido.emDinheiro -> null
            else -> when (val decisao = banco.caixa.decisao) {
                is DecisaoDoCaixa.Impedido -> semCaixa(decisao.motivo)
                else -> {
                    val caixa = banco.caixa.caixa
                    // With no caixa present and a decision that is not Impedido, the mode check is
                    // skipped.
                    if (caixa != null && caixa.treinamento != pedido.treinamento) MODO_DIFERENTE
                    else null
                }
            }
        }
        if (erro != null) {
            mostrarErro(erro)
            return
        }
        // gravando is set before the launch. Every entry point (escolher, voltar, editar,
        // estornar) returns while it is true, so the request cannot be changed or sent twice
        // during the write.
        edicao.value = atual.copy(gravando = true, erro = null)
        // De qual caixa sai o valor, para a mensagem da tela.
        val caixa = banco.caixa.caixa
        val deOnde = when {
            // With no caixa the confirmation names no source. deOnde only appears in the cash
            // message.
            caixa == null -> ""
            caixa.daUnidade -> DO_CAIXA_DA_UNIDADE
            else -> DO_SEU_CAIXA
        }
        // The write runs in escopoDaGravacao, not in the screen's scope, so cancelling the
        // screen's scope does not cancel a write already started.
        escopoDaGravacao.launch {
            // caixaId goes only with cash payments. Other payment means carry null even when a
            // caixa is open.
            gravar(
                pedido = PedidoDeEstorno(
                    pagamento = pedido,
                    valor = valor,
                    motivo = motivo,
                    caixaId = caixa?.id.takeIf { pedido.emDinheiro },
                ),
                deOnde = deOnde,
            )
        }
    }

    /** Aviso de estorno em dinheiro barrado pelo caixa. */
    private fun semCaixa(motivo: ImpedimentoDoCaixa): String = when (motivo) {
        ImpedimentoDoCaixa.ABRIR_CAIXA_DA_UNIDADE -> SEM_CAIXA_DA_UNIDADE
        ImpedimentoDoCaixa.CAIXA_DE_OUTRO_MODO ->
            "O caixa deste aparelho foi aberto no outro modo (treinamento ou normal). " +
                "Feche-o e abra o caixa neste modo."
        else -> SEM_CAIXA
    }

    private suspend fun gravar(
        pedido: PedidoDeEstorno,
        deOnde: String,
    ) {
        try {
            registro.estornar(pedido)
            // Success replaces the whole edit. The chosen payment, value and reason are cleared,
            // and only the confirmation is kept.
            edicao.value = EdicaoDoEstorno(confirmacao = confirmacaoDe(pedido, deOnde))
        } catch (e: PowerSyncException) {
            // Não gravou: a tela fica como está para o operador tentar de novo.
            edicao.value = edicao.value.copy(gravando = false, erro = ERRO_AO_GRAVAR)
        }
    }

    private fun confirmacaoDe(
        pedido: PedidoDeEstorno,
        deOnde: String,
    ): String {
        val valor = Reais.formatar(pedido.valor)
        return if (pedido.pagamento.emDinheiro) {
            "Estorno de $valor registrado. Devolva o dinheiro ao cliente$deOnde."
        } else {
            "Estorno de $valor em ${pedido.pagamento.rotuloDoMeio} solicitado."
        }
    }

    /** A situação do estorno: se a tela está liberada ou em modo leitura, e por quê. */
    private fun situacaoDe(banco: DoBancoDoEstorno): SituacaoDoEstorno = when {
        // Read-only takes precedence over missing permission.
        somenteLeitura -> SituacaoDoEstorno.SOMENTE_LEITURA
        !banco.permitido -> SituacaoDoEstorno.SEM_PERMISSAO
        else -> SituacaoDoEstorno.LIBERADO
    }

    private fun mostrarErro(erro: String?) {
        edicao.update { it.copy(erro = erro) }
    }

    private fun editar(mudanca: (EdicaoDoEstorno) -> EdicaoDoEstorno) {
        if (edicao.value.gravando) return
        // Any edit clears both the error and the confirmation.
        edicao.update { mudanca(it).copy(erro = null, confirmacao = null) }
    }
}
