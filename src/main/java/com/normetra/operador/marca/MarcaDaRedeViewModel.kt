package com.normetra.operador.marca

import com.normetra.operador.sessao.EtapaDaEntrada
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * O logo e as cores da rede na tela. Cada etapa da entrada vira a rede conhecida; a marca é refeita quando a rede muda ou quando as marcas mudam.
 */
class MarcaDaRedeViewModel(
    escopo: CoroutineScope,
    etapa: Flow<EtapaDaEntrada>,
    marcas: MarcasDaRede,
    contexto: CoroutineContext,
) {
    /**
     * Steps that keep the same network are skipped. Nothing is rebuilt until both flows have
     * emitted once; until then the state holds NORMETRA. naTela runs on contexto.
     */
    val marca: StateFlow<MarcaNaTela> =
        etapa.map { it.redeConhecida() }.distinctUntilChanged()
            .combine(marcas.alteracoes) { rede, _ -> marcas.naTela(rede) }
            .flowOn(contexto)
            .stateIn(escopo, SharingStarted.Eagerly, MarcaNaTela.NORMETRA)
}
