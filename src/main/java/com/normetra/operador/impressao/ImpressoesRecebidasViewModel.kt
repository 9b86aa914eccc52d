/*
 * Builds the state of the received-prints screen by combining five flows: handled requests,
 * refused requests, paired phones, stored device names and the chosen filter. On each emission
 * both request kinds become rows stamped with their time, are sorted newest first, and are then
 * filtered and counted per filter option. Calling filtrar only updates the filter flow, which
 * makes the combine emit again. The state starts empty and is collected eagerly in the given
 * scope.
 */
package com.normetra.operador.impressao

import com.normetra.operador.impressao.redelocal.CelularPareado
import com.normetra.operador.patio.HorarioDaUnidade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * O estado da tela de impressões recebidas.
 *
 * Junta, em uma lista só e com os mais recentes primeiro, os pedidos tratados e
 * os recusados, cada um com a sua situação, e permite filtrar por situação.
 */
class ImpressoesRecebidasViewModel(
    escopo: CoroutineScope,
    tratados: Flow<List<PedidoTratado>>,
    recusados: Flow<List<PedidoRecusado>>,
    celulares: Flow<List<CelularPareado>>,
    aparelhos: Flow<Map<String, String>>,
    private val horario: HorarioDaUnidade,
) {
    private val filtro = MutableStateFlow(FiltroDasImpressoes.TODAS)

    val estado: StateFlow<EstadoDasImpressoesRecebidas> =
        combine(tratados, recusados, celulares, aparelhos, filtro) {
                pedidosTratados,
                pedidosRecusados,
                pareados,
                nomesDoBanco,
                escolhido,
            ->
            val nomes = nomesDoBanco + pareados.associate { it.celularId to it.nome }
            // Sorting happens on the instant before only the row is kept. The sort is stable, so
            // on equal times handled requests stay ahead of refused ones.
            val todas =
                (pedidosTratados.map { tratado(it, nomes) } + pedidosRecusados.map { recusado(it, nomes) })
                    .sortedByDescending { it.em }
                    .map { it.linha }
            estado(todas, escolhido)
        }.stateIn(escopo, SharingStarted.Eagerly, EstadoDasImpressoesRecebidas())

    fun filtrar(escolhido: FiltroDasImpressoes) {
        filtro.value = escolhido
    }

    private fun estado(
        todas: List<ImpressaoRecebida>,
        escolhido: FiltroDasImpressoes,
    ): EstadoDasImpressoesRecebidas {
        // TODAS keeps every row; any other option keeps only rows whose situation maps to it.
        val linhas = todas.filter { escolhido == FiltroDasImpressoes.TODAS || it.situacao.filtro == escolhido }
        // Counts come from the unfiltered list, so they stay the same whichever filter is chosen.
        // For example, 3 printed and 2 refused give TODAS a count of (5).
        val filtros =
            FiltroDasImpressoes.entries.map { opcao ->
                val quantas =
                    if (opcao == FiltroDasImpressoes.TODAS) {
                        todas.size
                    } else {
                        todas.count { it.situacao.filtro == opcao }
                    }
                OpcaoDoFiltro(opcao, "${opcao.rotulo} ($quantas)", opcao == escolhido)
            }
        // Separates nothing ever received from a filter with no matches; it is null when there are
        // rows to show.
        val vazio =
            when {
                todas.isEmpty() -> NADA_RECEBIDO
                linhas.isEmpty() -> NADA_NO_FILTRO
                else -> null
            }
        return EstadoDasImpressoesRecebidas(filtros, linhas, vazio)
    }

    /**
     * The ticket falls back to the description, then to a dash.
     */
    private fun tratado(
        t: PedidoTratado,
        nomes: Map<String, String>,
    ) = Recebida(
        em = t.tratadoEm,
        linha =
            ImpressaoRecebida(
                quando = horario.dataEHora(t.tratadoEm),
                placa = t.placa ?: SEM_DADO,
                ticket = t.numeroTicket ?: t.descricao ?: SEM_DADO,
                celular = celular(t.celularId, nomes),
                caminho = t.caminho.rotulo,
                situacao = situacao(t),
                motivo = t.motivo,
            ),
    )

    /**
     * Expired takes precedence over printed, the same order ImpressoesDoWindows uses when it
     * writes the result column.
     */
    private fun situacao(t: PedidoTratado): SituacaoDaImpressao =
        when {
            t.expirado -> SituacaoDaImpressao.IGNORADA
            t.impresso -> SituacaoDaImpressao.IMPRESSA
            else -> SituacaoDaImpressao.NAO_IMPRESSA
        }

    /**
     * Refused requests are always shown with the local-network path and the RECUSADA situation.
     */
    private fun recusado(
        r: PedidoRecusado,
        nomes: Map<String, String>,
    ) = Recebida(
        em = r.recusadoEm,
        linha =
            ImpressaoRecebida(
                quando = horario.dataEHora(r.recusadoEm),
                placa = r.placa ?: SEM_DADO,
                ticket = r.numeroTicket ?: SEM_DADO,
                celular = celular(r.celularId, nomes),
                caminho = CaminhoDoPedido.REDE_LOCAL.rotulo,
                situacao = SituacaoDaImpressao.RECUSADA,
                motivo = r.motivo.texto,
            ),
    )

    /**
     * A null id shows a dash. An id with no known name shows the not-paired text.
     */
    private fun celular(
        celularId: String?,
        nomes: Map<String, String>,
    ): String = celularId?.let { nomes[it] ?: CELULAR_NAO_PAREADO } ?: SEM_DADO
}

/** Mostrado no lugar de um dado que falta. */
private const val SEM_DADO = "—"

/** Quando o celular do pedido não tem nome conhecido. */
private const val CELULAR_NAO_PAREADO = "Celular não pareado"

private const val NADA_RECEBIDO =
    "Nenhum pedido de impressão chegou a este computador ainda."

private const val NADA_NO_FILTRO = "Nenhum pedido nesta situação."
