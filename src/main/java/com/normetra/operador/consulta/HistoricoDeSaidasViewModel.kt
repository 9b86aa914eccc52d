package com.normetra.operador.consulta

import com.normetra.dominio.Veiculo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Dígitos aceitos no campo da placa. */
private const val SIMBOLOS_DA_PLACA = 7

const val AJUDA_DA_BUSCA_POR_PLACA = "A busca pela placa olha o dia escolhido e os 3 dias anteriores."

/**
 * Lista paginada das saídas de um dia, com filtro opcional pela placa.
 */
class HistoricoDeSaidasViewModel(
    private val escopo: CoroutineScope,
    private val hoje: DiaDoHistorico,
    private val buscar: suspend (DiaDoHistorico, String, Int) -> PaginaDeSaidas,
) {

    private val atual = MutableStateFlow(EstadoDoHistoricoDeSaidas(hoje, hoje))
    val estado: StateFlow<EstadoDoHistoricoDeSaidas> = atual.asStateFlow()

    private var pedido: Job? = null

    /** Última página já recebida. */
    private var paginas = 0

    init {
        carregar(hoje)
    }

    /** Guarda o texto digitado, normalizado, sem disparar a busca. */
    fun digitarPlaca(texto: String) {
        // Keeps at most 7 symbols, counted after normalization.
        atual.update { it.copy(digitada = Veiculo.normalizarPlaca(texto).take(SIMBOLOS_DA_PLACA)) }
    }

    /** Aplica a placa digitada, se ela mudou desde a última busca. */
    fun buscarPlaca() {
        val estado = atual.value
        // Nothing to do when the typed plate is already the one in use. That includes the empty
        // field with no filter.
        if (estado.digitada == estado.placa) return
        carregar(estado.dia, estado.digitada, estado.digitada)
    }

    fun limparPlaca() {
        carregar(atual.value.dia, "", "")
    }

    fun diaAnterior() {
        carregar(atual.value.dia.anterior)
    }

    fun diaSeguinte() {
        if (atual.value.podeAvancar) carregar(atual.value.dia.seguinte)
    }

    /** Troca o dia, sem passar de hoje, e pede a primeira página dele. */
    fun escolherDia(dia: DiaDoHistorico) {
        // Days after today are clamped to today, so choosing a future day shows today.
        val escolhido = minOf(dia, hoje)
        if (escolhido == atual.value.dia) return
        carregar(escolhido)
    }

    /** Sem nada na lista, recomeça o dia; senão, tenta de novo a próxima página. */
    fun tentarDeNovo() {
        // After a failure on the first page, the whole day is reloaded, not a later page.
        if (atual.value.saidas.isEmpty()) carregar(atual.value.dia) else carregarMais()
    }

    fun carregarMais() {
        val estado = atual.value
        // Stops a second "load more" while one is still running. Without it, the same page would
        // be requested twice and its items appended twice.
        if (!estado.temMais || estado.carregandoMais) return
        atual.update { it.copy(carregandoMais = true, erro = null) }
        // Uses the applied plate, not the one still being typed.
        pedir(estado.dia, estado.placa, paginas + 1)
    }

    /** Cancela o pedido em curso e recomeça a lista pela primeira página. */
    private fun carregar(
        dia: DiaDoHistorico,
        digitada: String = atual.value.digitada,
        placa: String = atual.value.placa,
    ) {
        // Cancels the previous request so its page does not land in the state of a new day or
        // plate. An update it has already made is not undone.
        pedido?.cancel()
        paginas = 0
        atual.value = EstadoDoHistoricoDeSaidas(
            dia,
            hoje,
            digitada = digitada,
            placa = placa,
        )
        pedir(dia, placa, pagina = 1)
    }

    private fun pedir(dia: DiaDoHistorico, placa: String, pagina: Int) {
        pedido = escopo.launch {
            when (val resposta = buscar(dia, placa, pagina)) {
                is PaginaDeSaidas.Itens -> {
                    // The page counter advances only when a page arrives. After a failure,
                    // carregarMais asks for the same page number again.
                    paginas = pagina
                    atual.update {
                        it.copy(
                            saidas = it.saidas + resposta.saidas,
                            total = resposta.total,
                            carregando = false,
                            carregandoMais = false,
                        )
                    }
                }

                is PaginaDeSaidas.Indisponivel -> atual.update {
                    it.copy(
                        carregando = false,
                        carregandoMais = false,
                        erro = resposta.mensagem,
                    )
                }
            }
        }
    }
}
