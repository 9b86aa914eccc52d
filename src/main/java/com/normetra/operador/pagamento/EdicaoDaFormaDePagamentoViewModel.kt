/*
 * Drives the screen that corrects the payment method of a payment already made. Three flows
 * (payments plus two permission flags) are combined into doBanco, and montar merges that with the
 * screen-only state tela into estado. Each action reads atual(), which rebuilds that merge from
 * current values. The path runs escolher, then escolherMeio and the escrever functions, then
 * revisar, which sets the question, then confirmar, which launches gravar. gravar maps each
 * ResultadoDaTrocaDoMeio to a completed or error screen state. While gravando is set or concluida
 * is filled, most actions are ignored.
 */
package com.normetra.operador.pagamento

import com.normetra.operador.dinheiro.MeioDePagamento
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

const val VEIO_DA_MAQUININHA = "Este pagamento veio da maquininha e não pode ter a forma editada."

const val VEIO_DE_PAGAMENTO_ONLINE =
    "Este pagamento veio de um pagamento online e não pode ter a forma editada."

const val SEM_PERMISSAO_NO_PAGAMENTO = "Seu papel nesta unidade não permite editar este pagamento."

const val PAGAMENTO_COM_ESTORNO =
    "Este pagamento tem estorno: a forma de pagamento não pode ser editada."

/**
 * The count in this text matches the limit of 2 edits checked in
 * EdicaoDaFormaDePagamentoLocal.trocar.
 */
const val SEM_EDICOES_DO_MEIO = "Esta forma de pagamento já foi editada 2 vezes."

const val DINHEIRO_SEM_CAIXA = "Este pagamento não tem caixa: não pode ir para dinheiro."

private const val MESMO_MEIO = "O pagamento já está nesta forma de pagamento."

private const val INFORME_O_NSU = "Informe o NSU do comprovante do cartão."
private const val ESCOLHA_O_MEIO = "Escolha a nova forma de pagamento."
private const val PAGAMENTO_SUMIU = "Este pagamento não está mais no aparelho."

private const val NAO_EDITAVEL =
    "Este pagamento não pode mais ter a forma editada: veio da maquininha, não está " +
        "aprovado ou tem estorno."

private const val ERRO_AO_GRAVAR = "Não foi possível gravar no aparelho. Tente de novo."

/**
 * Corrige a forma informada por engano de um pagamento já feito.
 */
class EdicaoDaFormaDePagamentoViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    pagamentos: Flow<List<PagamentoParaEditar>>,
    permissoes: PermissoesDaEdicaoDoMeio,
    private val somenteLeitura: Boolean,
    private val trocas: TrocasDoMeio,
    private val horario: HorarioDaUnidade,
) {
    /**
     * Holds only what the user did on screen: chosen id, new method, card fields, pending
     * question, saving flag, error and completion message.
     */
    private val tela = MutableStateFlow(EdicaoNaTela())

    /**
     * Stays null until each of the three flows has emitted; Eagerly starts collecting as soon as
     * the view model is built.
     */
    private val doBanco = combine(
        pagamentos, permissoes.baixaManual, permissoes.caixa,
    ) { lista, baixaManual, caixa -> DoBancoDaEdicao(lista, baixaManual, caixa) }
        .stateIn(escopo, SharingStarted.Eagerly, null)

    /**
     * Starts as an empty EstadoDaEdicaoDoMeio until doBanco and tela first combine.
     */
    val estado: StateFlow<EstadoDaEdicaoDoMeio> = combine(doBanco, tela, ::montar)
        .stateIn(escopo, SharingStarted.Eagerly, EstadoDaEdicaoDoMeio())

    /**
     * Unknown ids and payments with podeEditar false are ignored; a valid choice replaces all of
     * tela, clearing any previous method, card fields and error.
     */
    fun escolher(pagamentoId: String) {
        val atual = atual()
        if (atual.gravando || atual.concluida != null) return
        val escolhido = atual.pagamentos.firstOrNull { it.pagamento.id == pagamentoId } ?: return
        if (!escolhido.podeEditar) return
        tela.value = EdicaoNaTela(escolhido = escolhido.pagamento.id)
    }

    /**
     * opcoes is empty while no payment is chosen, so this does nothing then; a blocked option
     * shows its bloqueio text instead of being selected.
     */
    fun escolherMeio(meio: MeioDePagamento) {
        val atual = atual()
        val opcao = atual.opcoes.firstOrNull { it.meio == meio } ?: return
        if (!opcao.disponivel) {
            mostrarErro(opcao.bloqueio)
            return
        }
        editar { it.copy(novo = meio) }
    }

    /**
     * These go through editar, which clears pergunta and erro, so changing a field after revisar
     * requires reviewing again.
     */
    fun escreverNsu(texto: String) = editar { it.copy(nsu = texto) }
    fun escreverBandeira(texto: String) = editar { it.copy(bandeira = texto) }
    fun escreverCodigoAutorizacao(texto: String) = editar { it.copy(codigoAutorizacao = texto) }

    /**
     * Checks run in order: missing method first, then a blank NSU only when pedeCartao; passing
     * both stores the method in pergunta, which montar turns into the confirmation text.
     */
    fun revisar() {
        val atual = atual()
        if (atual.gravando || atual.concluida != null || atual.escolhido == null) return
        val novo = atual.novo
        if (novo == null) {
            mostrarErro("Escolha a nova forma de pagamento.")
            return
        }
        if (atual.pedeCartao && atual.nsu.isBlank()) {
            mostrarErro("Informe o NSU do comprovante do cartão.")
            return
        }
        tela.update { it.copy(pergunta = novo, erro = null) }
    }

    /**
     * Works only after revisar set pergunta; card data is taken from the current estado, and the
     * success message is built before the write from the old and new labels.
     */
    fun confirmar() {
        val atual = atual()
        if (atual.gravando) return
        val escolhido = atual.escolhido ?: return
        val novo = tela.value.pergunta ?: return
        val dados = if (atual.pedeCartao) {
            DadosDoCartao(atual.nsu, atual.bandeira, atual.codigoAutorizacao)
        } else {
            null
        }
        val concluida =
            "Forma de pagamento trocada de ${escolhido.pagamento.rotuloDoMeio} para ${novo.rotulo}."
        // gravando is set before launching, so a second tap returns early at the check above.
        tela.update { it.copy(gravando = true, erro = null) }
        escopoDaGravacao.launch {
            // The result replaces tela entirely once the write ends in escopoDaGravacao.
            tela.value = gravar(TrocaDoMeio(escolhido.pagamento.id, novo, dados), concluida)
        }
    }

    /**
     * Backs out in two steps: first from the confirmation, keeping the form, then to an empty
     * screen.
     */
    fun voltar() {
        val atual = tela.value
        if (atual.gravando || atual.concluida != null) return
        tela.value = if (atual.pergunta != null) {
            atual.copy(pergunta = null, erro = null)
        } else {
            EdicaoNaTela()
        }
    }

    /**
     * FEITA returns a fresh state holding only concluida, which drops the choice; every refusal
     * keeps the form fields but clears pergunta and gravando, so the user can adjust and review
     * again.
     */
    private suspend fun gravar(troca: TrocaDoMeio, concluida: String): EdicaoNaTela {
        return try {
            when (trocas.trocar(troca)) {
                ResultadoDaTrocaDoMeio.FEITA -> EdicaoNaTela(concluida = concluida)
                ResultadoDaTrocaDoMeio.PAGAMENTO_DESCONHECIDO -> tela.value.copy(
                    pergunta = null,
                    gravando = false,
                    erro = "Este pagamento não está mais no aparelho.",
                )
                ResultadoDaTrocaDoMeio.NAO_EDITAVEL -> tela.value.copy(
                    pergunta = null,
                    gravando = false,
                    erro = "Este pagamento não pode mais ter a forma " +
                        "editada: veio da maquininha, não está " +
                        "aprovado ou tem estorno.",
                )
                ResultadoDaTrocaDoMeio.LIMITE -> tela.value.copy(
                    pergunta = null,
                    gravando = false,
                    erro = "Esta forma de pagamento já foi editada 2 vezes.",
                )
                ResultadoDaTrocaDoMeio.MESMO_MEIO -> tela.value.copy(
                    pergunta = null,
                    gravando = false,
                    erro = "O pagamento já está nesta forma de pagamento.",
                )
                ResultadoDaTrocaDoMeio.DINHEIRO_SEM_CAIXA -> tela.value.copy(
                    pergunta = null,
                    gravando = false,
                    erro = "Este pagamento não tem caixa: não pode ir para dinheiro.",
                )
                ResultadoDaTrocaDoMeio.SEM_NSU -> tela.value.copy(
                    pergunta = null,
                    gravando = false,
                    erro = "Informe o NSU do comprovante do cartão.",
                )
            }
        } catch (e: PowerSyncException) {
            tela.value.copy(
                pergunta = null,
                gravando = false,
                erro = "Não foi possível gravar no aparelho. Tente de novo.",
            )
        }
    }

    /**
     * Before doBanco has data, only the saving flag and completion message pass through.
     */
    private fun montar(banco: DoBancoDaEdicao?, naTela: EdicaoNaTela): EstadoDaEdicaoDoMeio {
        if (banco == null) {
            return EstadoDaEdicaoDoMeio(
                gravando = naTela.gravando,
                concluida = naTela.concluida,
            )
        }
        val pagamentos = banco.pagamentos.map { pagamento ->
            PagamentoNaEdicao(
                pagamento,
                horario.daEntrada(pagamento.pagoEm),
                banco.permite(pagamento),
            )
        }
        val situacao = situacaoDe(banco)
        // No payment is chosen unless editing is LIBERADA; an explicit choice is looked up again
        // (null if it left the list), and a stay with exactly one editable payment has it chosen
        // without a tap.
        val escolhido = when {
            situacao != SituacaoDaEdicaoDoMeio.LIBERADA -> null
            naTela.escolhido != null -> pagamentos.firstOrNull {
                it.pagamento.id == naTela.escolhido
            }
            pagamentos.size == 1 && pagamentos.single().podeEditar -> pagamentos.single()
            else -> null
        }
        val opcoes = escolhido?.let { opcoesDe(it.pagamento) }.orEmpty()
        val novo = naTela.novo
        // Same condition trocar uses for pedeCartao, so the form asks for card data exactly when
        // the write will use it.
        val pedeCartao = escolhido != null && novo?.pedeDadosDoCartao == true &&
            escolhido.pagamento.levaDadosDoCartao
        return EstadoDaEdicaoDoMeio(
            situacao = situacao,
            pagamentos = pagamentos,
            escolhido = escolhido,
            opcoes = opcoes,
            novo = if (escolhido != null) novo else null,
            nsu = naTela.nsu,
            bandeira = naTela.bandeira,
            codigoAutorizacao = naTela.codigoAutorizacao,
            pedeCartao = pedeCartao,
            confirmacao = if (escolhido != null) {
                // The confirmation text exists only while a question from revisar is pending.
                naTela.pergunta?.let { confirmacaoDe(escolhido.pagamento, it) }
            } else {
                null
            },
            gravando = naTela.gravando,
            erro = naTela.erro,
            concluida = naTela.concluida,
        )
    }

    /**
     * Lists every method except the current one, compared by valor with the stored meio; cash is
     * blocked by the same podeIrParaDinheiro check trocar applies.
     */
    private fun opcoesDe(pagamento: PagamentoParaEditar): List<OpcaoDoMeio> {
        return MeioDePagamento.entries
            .filter { it.valor != pagamento.meio }
            .map { meio ->
                val bloqueio = if (meio.emDinheiro && !pagamento.podeIrParaDinheiro) {
                    "Este pagamento não tem caixa: não pode ir para dinheiro."
                } else {
                    null
                }
                OpcaoDoMeio(meio, bloqueio)
            }
    }

    private fun confirmacaoDe(pagamento: PagamentoParaEditar, novo: MeioDePagamento): String {
        return "Trocar de ${pagamento.rotuloDoMeio} para ${novo.rotulo}?"
    }

    /**
     * Read-only mode wins over permissions; either baixaManual or caixa alone is enough to edit.
     */
    private fun situacaoDe(banco: DoBancoDaEdicao): SituacaoDaEdicaoDoMeio = when {
        somenteLeitura -> SituacaoDaEdicaoDoMeio.SOMENTE_LEITURA
        !banco.baixaManual && !banco.caixa -> SituacaoDaEdicaoDoMeio.SEM_PERMISSAO
        else -> SituacaoDaEdicaoDoMeio.LIBERADA
    }

    /**
     * Rebuilt from current values, so actions do not depend on estado having caught up with the
     * latest emission.
     */
    private fun atual(): EstadoDaEdicaoDoMeio = montar(doBanco.value, tela.value)

    private fun mostrarErro(erro: String?) = tela.update { it.copy(erro = erro) }

    /**
     * Ignored while saving or after completion; every change also clears pergunta and erro.
     */
    private fun editar(mudanca: (EdicaoNaTela) -> EdicaoNaTela) {
        val atual = tela.value
        if (atual.gravando || atual.concluida != null) return
        tela.value = mudanca(atual).copy(pergunta = null, erro = null)
    }
}
