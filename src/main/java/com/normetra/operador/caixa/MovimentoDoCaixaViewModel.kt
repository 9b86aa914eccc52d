package com.normetra.operador.caixa

import com.normetra.operador.patio.HorarioDaUnidade
import com.powersync.PowerSyncException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val INFORME_O_VALOR = "Informe o valor."

private const val INFORME_O_MOTIVO = "Informe o motivo."

private const val ERRO_AO_GRAVAR =
    "Não foi possível gravar o movimento no aparelho. Tente de novo."

/**
 * Liga o caixa da operação, a permissão e a edição ao estado da tela de movimento. A gravação
 * fica no [RegistroDeMovimento]. Quando a liberação muda, a lista de movimentos é reassinada
 * para o caixa liberado.
 */
class MovimentoDoCaixaViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    caixa: Flow<CaixaDaOperacao>,
    movimentosDoCaixa: (String) -> Flow<List<MovimentoDoCaixa>>,
    permissao: Flow<Boolean>,
    private val somenteLeitura: Boolean,
    private val registro: RegistroDeMovimento,
    private val horario: HorarioDaUnidade,
) {
    private val edicao = MutableStateFlow(EdicaoDoMovimento())

    /**
     * Branch order sets precedence: a missing cash register hides every other state, and read-only
     * mode outranks a missing permission. Only the final branch carries a caixaId, and it assumes
     * any other decision is DecisaoDoCaixa.Caixa.
     */
    private val liberacao = combine(caixa, permissao) { operacao, permitido ->
        val decisao = operacao.decisao
        when {
            decisao == DecisaoDoCaixa.SemCaixa -> LiberacaoDoMovimento(SituacaoDoMovimento.UNIDADE_SEM_CAIXA)
            // Somente leitura barra a gravação mesmo com caixa aberto e permissão ligada.
            somenteLeitura -> LiberacaoDoMovimento(SituacaoDoMovimento.SOMENTE_LEITURA)
            // Sem a permissão, a tela barra a gravação.
            !permitido -> LiberacaoDoMovimento(SituacaoDoMovimento.SEM_PERMISSAO)
            decisao is DecisaoDoCaixa.Impedido ->
                LiberacaoDoMovimento(SituacaoDoMovimento.doImpedimento(decisao.motivo))
            else ->
                LiberacaoDoMovimento(SituacaoDoMovimento.LIBERADO, caixaId = (decisao as DecisaoDoCaixa.Caixa).caixa.id)
        }
    }.stateIn(escopo, SharingStarted.Eagerly, LiberacaoDoMovimento(SituacaoDoMovimento.VERIFICANDO))

    /**
     * transformLatest drops the previous register's subscription whenever the release changes, so
     * rows from a formerly released register never reach the screen. Without a caixaId the list is
     * empty.
     */
    private val movimentos: Flow<List<MovimentoDoCaixa>> = liberacao.transformLatest { atual ->
        val caixaId = atual.caixaId
        emitAll(
            if (caixaId == null) flowOf(emptyList())
            else movimentosDoCaixa(caixaId),
        )
    }

    val estado: StateFlow<EstadoDoMovimento> = combine(liberacao, movimentos, edicao) { atual, lista, editado ->
        EstadoDoMovimento(
            situacao = atual.situacao,
            tipo = editado.tipo,
            valor = editado.valor,
            motivo = editado.motivo,
            gravando = editado.gravando,
            erro = editado.erro,
            registrado = editado.registrado,
            movimentoRegistrado = editado.registradoId,
            movimentos = lista.map {
                LinhaDoMovimento(
                    rotulo = it.rotulo,
                    valor = it.valor,
                    motivo = it.motivo,
                    hora = horario.daEntrada(it.ocorridoEm),
                    id = it.id,
                    temComprovante = it.temComprovante,
                )
            },
        )
    }.stateIn(escopo, SharingStarted.Eagerly, EstadoDoMovimento())

    /** O operador escolheu o tipo de movimento. Editar limpa a confirmação anterior. */
    fun escolherTipo(tipo: TipoDeMovimento) {
        editar { it.copy(tipo = tipo) }
    }

    /** Uma tecla da calculadora. Editar o valor limpa a confirmação anterior. */
    fun teclar(digito: Char) {
        editar { it.copy(valor = it.valor.teclar(digito)) }
    }

    /** Apaga o último dígito da calculadora. Editar limpa a confirmação anterior. */
    fun apagar() {
        editar { it.copy(valor = it.valor.apagar()) }
    }

    /** O operador digitou o motivo. Editar limpa a confirmação anterior. */
    fun escreverMotivo(texto: String) {
        editar { it.copy(motivo = texto) }
    }

    /**
     * O operador confirmou o movimento. Relê a liberação no instante do clique e grava no
     * escopo da gravação.
     */
    fun registrar() {
        val atual = edicao.value
        // Ignores repeat taps while a write is in progress, so one confirmation makes one
        // movement.
        if (atual.gravando) return
        // The release is read at click time, not from the screen state, so a register closed or a
        // permission revoked just before the tap still blocks the write.
        val liberado = liberacao.value
        val caixaId = liberado.caixaId
        if (caixaId == null) {
            mostrarErro(liberado.situacao.aviso)
            return
        }
        // Whitespace-only reasons count as empty, and the trimmed text is what gets saved.
        val motivo = atual.motivo.trim()
        // A zero amount is reported before a missing reason.
        if (atual.valor.centavos == 0L) {
            mostrarErro(INFORME_O_VALOR)
            return
        }
        if (motivo.isEmpty()) {
            mostrarErro(INFORME_O_MOTIVO)
            return
        }
        // gravando is set before launching, which makes editar ignore input until the write
        // finishes.
        edicao.value = atual.copy(gravando = true, erro = null, registrado = null)
        escopoDaGravacao.launch {
            edicao.value = try {
                val id = registro.movimentar(caixaId, atual.tipo, atual.valor.centavos, motivo)
                // On success the form is reset, keeping only the type and recording what was saved
                // and its id.
                EdicaoDoMovimento(
                    tipo = atual.tipo,
                    registrado = atual.tipo to atual.valor.centavos,
                    registradoId = id,
                )
            } catch (_: PowerSyncException) {
                // On failure the current edit is kept, so the operator can retry without retyping.
                edicao.value.copy(gravando = false, erro = ERRO_AO_GRAVAR)
            }
        }
    }

    private fun mostrarErro(erro: String?) {
        edicao.update { it.copy(erro = erro) }
    }

    private fun editar(mudanca: (EdicaoDoMovimento) -> EdicaoDoMovimento) {
        if (edicao.value.gravando) return
        // Any edit clears the last error and the last confirmation.
        edicao.update { mudanca(it).copy(erro = null, registrado = null, registradoId = null) }
    }
}
