package com.normetra.operador.mapa

import com.normetra.operador.patio.EstadiaNoPatio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Estado do mapa da unidade: a estrutura montada com a lotacao do patio,
 * somada ao andar, filtro e vaga escolhidos pelo operador.
 */
class MapaViewModel(
    escopo: CoroutineScope,
    estrutura: Flow<EstruturaDoMapa>,
    noPatio: Flow<List<EstadiaNoPatio>>,
    montagem: MontagemDoMapa,
    vagaInicial: String?,
) {
    /**
     * Until the operator picks a floor, the floor follows the initial spot.
     */
    private val escolhas = MutableStateFlow(
        EscolhasDoMapa(vagaId = vagaInicial),
    )

    // A montagem recebe so a quantidade de estadias no patio.
    private val mapa: Flow<MapaDaUnidade> =
        combine(estrutura, noPatio) { atual, patio -> montagem.montar(atual, patio.size) }

    /**
     * Eagerly starts collecting at once. Until both the structure and the yard have emitted,
     * combine produces nothing and the state stays the default EstadoDoMapa().
     */
    val estado: StateFlow<EstadoDoMapa> =
        combine(mapa, escolhas) { mapa, escolhas ->
            // Sem andar escolhido, o andar e derivado da vaga selecionada.
            val andarId = escolhas.andarId ?: mapa.andarDaVaga(escolhas.vagaId)
            // A null andarId or an unknown floor leaves andar null, and then no spot is selected
            // either.
            val andar = mapa.andar(andarId)
            EstadoDoMapa(
                carregando = false,
                mapa = mapa,
                andar = andar,
                filtro = escolhas.filtro,
                selecionada = andar?.vaga(escolhas.vagaId),
            )
        }.stateIn(escopo, SharingStarted.Eagerly, EstadoDoMapa())

    // Trocar de andar desfaz a selecao da vaga.
    fun escolherAndar(id: String) = escolhas.update { it.copy(andarId = id, vagaId = null) }

    /**
     * Changing the filter keeps the floor and spot selection.
     */
    fun filtrar(filtro: FiltroDoMapa) = escolhas.update { it.copy(filtro = filtro) }

    fun selecionar(id: String) =
        // Tocar de novo na mesma vaga desfaz a selecao.
        escolhas.update { it.copy(vagaId = if (id == it.vagaId) null else id) }
}
