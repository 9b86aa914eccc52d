/*
 * Decides whether training mode may be toggled and builds the screen state. Permission, the
 * device's register and the unit's register mode combine into a situation, which then joins the
 * stored flag and the last error in EstadoDoTreinamento. Both flows start eagerly so alternar can
 * read the current situation.
 */
package com.normetra.operador.treinamento

import com.normetra.dados.Permissao
import com.normetra.operador.caixa.CaixaDoAparelho
import com.normetra.operador.caixa.ModoDoCaixa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

internal const val FAIXA =
    "Modo treinamento: nada do que for registrado entra em relatório, nota fiscal ou cobrança real."

class ModoTreinamentoViewModel(
    escopo: CoroutineScope,
    private val modo: ModoTreinamento,
    permissoes: (Permissao) -> Flow<Boolean>,
    caixaDoAparelho: Flow<CaixaDoAparelho?>,
    modoDoCaixa: Flow<ModoDoCaixa>,
) {
    private val erro = MutableStateFlow<String?>(null)

    private val situacao = combine(
        permissoes(Permissao.TREINAMENTO_USAR),
        caixaDoAparelho,
        modoDoCaixa,
    ) { permitido, caixa, modoDaUnidade ->
        when {
            // Permission is checked first, so without it the result is SEM_PERMISSAO even with a
            // register open. Until all three flows emit, the situation stays VERIFICANDO, which
            // alternar refuses like any non-LIBERADO case.
            !permitido -> SituacaoDoTreinamento.SEM_PERMISSAO
            // Com o caixa do operador aberto, o treino espera.
            modoDaUnidade == ModoDoCaixa.OPERADOR && caixa != null -> SituacaoDoTreinamento.CAIXA_ABERTO
            else -> SituacaoDoTreinamento.LIBERADO
        }
    }.stateIn(escopo, SharingStarted.Eagerly, SituacaoDoTreinamento.VERIFICANDO)

    /**
     * The initial value reads the flag directly, so the banner is right before combine first
     * emits.
     */
    val estado: StateFlow<EstadoDoTreinamento> = combine(modo.ativo, situacao, erro) { ativo, situacao, erro ->
        EstadoDoTreinamento(ativo, situacao, erro)
    }.stateIn(escopo, SharingStarted.Eagerly, EstadoDoTreinamento(ativo = modo.ligado()))

    /** Liga ou desliga o modo; fora da situação liberada, só mostra o aviso. */
    fun alternar() {
        val atual = situacao.value
        if (atual != SituacaoDoTreinamento.LIBERADO) {
            erro.value = atual.aviso
            return
        }
        // A successful toggle clears the previous warning.
        erro.value = null
        modo.mudar(!modo.ligado())
    }
}
