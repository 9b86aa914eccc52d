package com.normetra.operador.servico

import com.normetra.operador.dinheiro.Reais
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

/**
 * A parte do celular que lança um serviço avulso numa estadia.
 *
 * Escolhe o serviço no catálogo da unidade e a quantidade; o total sai de
 * `QuantidadeDoServico.total` sobre o preço do serviço. Lê o catálogo, a
 * permissão de registrar e os serviços já lançados do banco local: os
 * lançamentos aparecem no fluxo observado assim que entram, e o total se
 * recalcula sozinho.
 */
class ServicoDaEstadiaViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    private val estadiaId: String,
    catalogo: Flow<List<ServicoDoCatalogo>>,
    lancados: Flow<List<ServicoLancado>>,
    permitida: Flow<Boolean>,
    private val somenteLeitura: Boolean,
    private val lancamentos: LancamentosDeServico,
    private val agora: () -> Instant,
) {
    private val edicao = MutableStateFlow(EdicaoDoServico())

    /**
     * This stays `null` until all three flows have emitted. Until then `estado` is the default
     * state and `lancar` returns without doing anything.
     */
    private val doBanco: StateFlow<DoBancoDoServico?> =
        combine(catalogo, lancados, permitida) { cat, lan, perm ->
            DoBancoDoServico(catalogo = cat, lancados = lan, permitida = perm)
        }.stateIn(escopo, SharingStarted.Eagerly, null)

    /** O estado único para a tela desenhar. */
    val estado: StateFlow<EstadoDoServicoDaEstadia> =
        combine(doBanco, edicao) { banco, edicao ->
            if (banco == null) EstadoDoServicoDaEstadia() else montar(banco, edicao)
        }.stateIn(escopo, SharingStarted.Eagerly, EstadoDoServicoDaEstadia())

    /** Operador apontou o serviço da lista. A quantidade volta para 1. */
    fun escolher(servicoId: String) =
        editar { it.copy(escolhidoId = servicoId, quantidade = UMA_NA_TELA, concluido = null) }

    /** Operador digitou a quantidade — o total atualiza sem esperar nada. */
    fun informarQuantidade(texto: String) = editar { it.copy(quantidade = texto) }

    /** Operador voltou para a lista, sem lançar nada. */
    fun cancelarEscolha() = editar { it.copy(escolhidoId = null, quantidade = UMA_NA_TELA) }

    /** Operador apertou Lançar. Confere tudo, lança do lado de fora, conclui. */
    fun lancar() {
        val ficou = edicao.value
        val estado = doBanco.value ?: return
        // `gravando` was set synchronously by the previous call, so a second tap before the write
        // ends returns here instead of launching twice.
        if (ficou.gravando || ficou.escolhidoId == null) return

        // Network barriers are checked before the catalogue, so a read-only network never reports
        // a missing service.
        estado.avisoDeRede()?.let {
            mostrarErro(it)
            return
        }
        // O serviço precisa existir no catálogo de verdade.
        val servico = estado.catalogo.firstOrNull { it.id == ficou.escolhidoId }
        if (servico == null) {
            mostrarErro(FORA_DO_CATALOGO)
            return
        }
        // There is no message here: `estado` already shows `quantidadeInvalida` for this same text
        // and service.
        val pedido = conferido(servico, ficou.quantidade) ?: return

        // Marcar "gravando" na mesma chamada que conferiu; a gravação corre
        // no escopo da gravação.
        edicao.value = ficou.copy(gravando = true, erro = null)
        // The result replaces the whole edit state. Since `editar` ignores every change while
        // `gravando` is set, `ficou` is still the operator's last input when the write ends, and
        // restoring it clears `gravando`.
        escopoDaGravacao.launch {
            edicao.value = gravar(pedido.servico, pedido.quantidade, ficou)
        }
    }

    /** Manda o serviço ao aparelho e traduz a trava que falhar na linguagem da tela. */
    private suspend fun gravar(
        servico: ServicoDoCatalogo,
        quantidade: QuantidadeDoServico,
        ficou: EdicaoDoServico,
    ): EdicaoDoServico {
        val resultado = try {
            lancamentos.lancar(
                estadiaId,
                servico.id,
                quantidade,
                agora(),
            )
        } catch (_: PowerSyncException) {
            // Only `PowerSyncException` becomes a screen message. Any other exception leaves the
            // coroutine and `gravando` stays set.
            return ficou.copy(erro = ERRO_AO_GRAVAR)
        }
        return when (resultado) {
            is ResultadoDoLancamento.Lancado -> EdicaoDoServico(concluido = concluido(resultado.servico))
            ResultadoDoLancamento.EstadiaDesconhecida -> ficou.copy(erro = FORA_DO_APARELHO)
            ResultadoDoLancamento.ForaDoPatio -> ficou.copy(erro = FORA_DO_PATIO)
            ResultadoDoLancamento.ServicoIndisponivel -> ficou.copy(erro = FORA_DO_CATALOGO)
            ResultadoDoLancamento.ValorGrandeDemais -> ficou.copy(erro = VALOR_GRANDE_DEMAIS)
        }
    }

    private fun concluido(servico: ServicoLancado) =
        "Serviço adicionado: ${servico.descricao} · ${Reais.formatar(servico.valorTotal)}."

    private fun montar(banco: DoBancoDoServico, ficou: EdicaoDoServico): EstadoDoServicoDaEstadia {
        val avisoDeRede = banco.avisoDeRede()
        val semCatalogo = banco.catalogo.isEmpty()
        val escolhido = banco.catalogo.firstOrNull { it.id == ficou.escolhidoId }
        val quantidadeLida = QuantidadeDoServico.ler(ficou.quantidade)
        val pedido = escolhido?.let { conferido(it, ficou.quantidade) }
        // Only a chosen service gets a quantity message. An unreadable text counts as invalid,
        // while a readable quantity whose total fails counts as too large.
        val quantidadeInvalida = when {
            escolhido == null -> null
            quantidadeLida == null -> QUANTIDADE_INVALIDA
            pedido == null -> VALOR_GRANDE_DEMAIS
            else -> null
        }
        return EstadoDoServicoDaEstadia(
            carregando = false,
            podeLancar = avisoDeRede == null,
            aviso = avisoDeRede,
            catalogo = banco.catalogo,
            semCatalogo = semCatalogo,
            lancados = banco.lancados,
            totalLancado = banco.lancados.sumOf { it.valorTotal },
            escolhido = escolhido,
            quantidade = ficou.quantidade,
            erroDaQuantidade = quantidadeInvalida,
            valorDoPedido = pedido?.valor,
            gravando = ficou.gravando,
            erro = ficou.erro,
            concluido = ficou.concluido,
        )
    }

    /**
     * A conta do preview, que a tela exibe.
     * `null` aqui quer dizer "a quantidade ou o total não podem": a mensagem
     * fica com `quantidadeInvalida`, que é quem sabe distinguir os dois casos.
     */
    private fun conferido(
        servico: ServicoDoCatalogo,
        texto: String,
    ): PedidoConferido? {
        val quantidade = QuantidadeDoServico.ler(texto) ?: return null
        val valor = quantidade.total(servico.preco) ?: return null
        return PedidoConferido(servico, quantidade, valor)
    }

    /**
     * As barreiras da rede: modo somente leitura primeiro, papel na unidade
     * depois.
     */
    private fun DoBancoDoServico.avisoDeRede(): String? = when {
        // Read-only mode wins when permission is also missing.
        somenteLeitura -> SOMENTE_LEITURA
        !permitida -> SEM_PERMISSAO
        else -> null
    }

    private fun mostrarErro(mensagem: String) = edicao.update { it.copy(erro = mensagem) }

    /**
     * Toda mexida do operador: descarta o motivo da tentativa anterior e não
     * mexe em nada enquanto a tentativa está gravando.
     */
    private fun editar(mudanca: (EdicaoDoServico) -> EdicaoDoServico) {
        val atual = edicao.value
        // Edits made during a write are discarded rather than queued. Every accepted edit clears
        // the previous error.
        if (atual.gravando) return
        edicao.value = mudanca(atual).copy(erro = null)
    }
}

private const val UMA_NA_TELA = "1"
private const val SOMENTE_LEITURA = "Rede em modo somente leitura. Serviços não podem ser lançados."
private const val SEM_PERMISSAO = "Seu papel nesta unidade não permite lançar serviço na estadia."
private const val QUANTIDADE_INVALIDA = "Digite a quantidade, maior que zero e com até 3 casas decimais."
private const val VALOR_GRANDE_DEMAIS = "Quantidade grande demais para o preço deste serviço."
private const val FORA_DO_CATALOGO = "O serviço escolhido não está mais no catálogo da unidade."
private const val FORA_DO_APARELHO = "Esta estadia não está mais no aparelho."
private const val FORA_DO_PATIO = "Esta estadia já saiu do pátio."
private const val ERRO_AO_GRAVAR = "Não foi possível gravar o serviço no aparelho. Tente de novo."
