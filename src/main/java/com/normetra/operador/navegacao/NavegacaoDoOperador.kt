package com.normetra.operador.navegacao

import com.normetra.auth.Eu
import com.normetra.operador.aparelho.AparelhoPronto
import com.normetra.operador.estado.quandoFor
import com.normetra.operador.saida.RetomadaDaSaida
import com.normetra.operador.sessao.SessaoAutenticada
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Navegação do operador como máquina de estados das telas.
 *
 * Não há pilha de volta: cada [irPara] troca a tela inteira e libera o estado da saída.
 */
class NavegacaoDoOperador(
    private val escopo: CoroutineScope,
    private val conectarSync: suspend () -> Unit,
    private val temEnvioPendente: suspend () -> Boolean,
    private val encerrar: suspend () -> Unit,
    appDesatualizado: Flow<Boolean>,
    /** Mensagem mostrada em vez de encerrar quando ainda há envio pendente ao sair. */
    private val envioParado: () -> String? = { null },
) {
    private val atual = MutableStateFlow<Tela>(Tela.Entrada)
    val tela: StateFlow<Tela> = atual.asStateFlow()

    private val estadoDaSaida = MutableStateFlow<EstadoDaSaida>(EstadoDaSaida.Livre)
    val saida: StateFlow<EstadoDaSaida> = estadoDaSaida.asStateFlow()

    // true becomes the update message and false becomes null.
    val atualizacaoObrigatoria: Flow<String?> =
        appDesatualizado.map { travado -> if (travado) "Atualize o app para continuar." else null }

    /** Sessão autenticada: vai à configuração do aparelho e conecta o sync. */
    fun autenticado(sessao: SessaoAutenticada) {
        // The screen changes first; the sync connection runs in the scope without being awaited.
        irPara(Tela.Aparelho(sessao))
        escopo.launch { conectarSync() }
    }

    /** Entrada sem rede: o aparelho já pronto vai direto ao Início e o sync tenta conectar. */
    fun entrouSemInternet(sessao: SessaoAutenticada, aparelho: AparelhoPronto) {
        irPara(Tela.Inicio(sessao, aparelho))
        escopo.launch { conectarSync() }
    }

    /**
     * Troca o usuário da sessão atual sem recriar a tela.
     *
     * Na Entrada não há sessão, então nada muda.
     */
    fun atualizarUsuario(eu: Eu) {
        val s = atual.value
        val sessao = when (s) {
            Tela.Entrada -> return
            is Tela.Aparelho -> s.sessao
            is Tela.Operacional -> s.sessao
        }
        // This writes the flow directly instead of calling irPara, so the screen type and the exit
        // state stay unchanged.
        atual.value = s.comSessao(sessao.copy(eu = eu))
    }

    /** O fuso da unidade do aparelho na tela operacional; nulo fora dela. */
    fun fusoHorario(): String? = (atual.value as? Tela.Operacional)?.aparelho?.unidade?.fusoHorario

    /** Configuração concluída: abre o Início. */
    fun aparelhoPronto(aparelho: AparelhoPronto) {
        atual.quandoFor(Tela.Aparelho::class) {
            irPara(Tela.Inicio(it.sessao, aparelho))
        }
    }

    fun voltarAoInicio() = operacional { Tela.Inicio(it.sessao, it.aparelho) }

    /** Abre a aba escolhida. */
    fun abrir(aba: Aba) {
        operacional {
            when (aba) {
                Aba.INICIO -> Tela.Inicio(it.sessao, it.aparelho)
                Aba.ENTRADA -> Tela.LeituraDePlaca(it.sessao, it.aparelho)
                Aba.FILA -> Tela.Fila(it.sessao, it.aparelho)
                Aba.CONSULTA -> Tela.Consulta(it.sessao, it.aparelho)
                Aba.MAPA -> Tela.Mapa(it.sessao, it.aparelho)
            }
        }
    }

    /** Nova entrada, opcionalmente já com a placa preenchida. */
    fun abrirNovaEntrada(placa: String? = null) =
        operacional { Tela.NovaEntrada(it.sessao, it.aparelho, placa) }

    fun abrirPatio() = operacional { Tela.Patio(it.sessao, it.aparelho) }

    /** Abre a consulta já apontada para uma estadia. */
    fun abrirConsulta(estadiaId: String) =
        operacional { Tela.Consulta(it.sessao, it.aparelho, estadiaId) }

    /** Abre a saída, opcionalmente já com a estadia e o pedido a entregar. */
    fun abrirSaida(estadiaId: String? = null, pedidoParaEntregar: String? = null) =
        operacional { Tela.Saida(it.sessao, it.aparelho, estadiaId, pedidoParaEntregar) }

    fun abrirMapa(vagaId: String?) = operacional { Tela.Mapa(it.sessao, it.aparelho, vagaId) }

    fun abrirCaixa() = operacional { Tela.Caixa(it.sessao, it.aparelho) }

    fun abrirHistoricoDeSaidas() = operacional { Tela.HistoricoDeSaidas(it.sessao, it.aparelho) }

    fun abrirImpressoes() = operacional { Tela.Impressoes(it.sessao, it.aparelho) }

    fun abrirCaixaParaSaida(retomada: RetomadaDaSaida) =
        operacional { Tela.Caixa(it.sessao, it.aparelho, retomada) }

    /** Volta à saída retomada, se houver; senão ao Início. */
    fun voltarDoCaixa() {
        atual.quandoFor(Tela.Caixa::class) { caixa ->
            irPara(
                caixa.retomada?.let {
                    // saidaCongelada comes from the retomada, so the exit reopens with the same
                    // data it had before the cash register.
                    Tela.Saida(
                        caixa.sessao,
                        caixa.aparelho,
                        it.estadiaId,
                        it.pedidoParaEntregar,
                        it.saidaCongelada,
                    )
                } ?: Tela.Inicio(caixa.sessao, caixa.aparelho),
            )
        }
    }

    /**
     * Encerra a sessão só se não houver envio pendente; se houver, avisa pelo estado da saída
     * em vez de encerrar.
     */
    fun sair() {
        // Checking Saindo before setting it lets only one exit run at a time; repeated taps while
        // the pending-send check is running are ignored. Any navigation through irPara resets the
        // state to Livre, which allows exiting again.
        if (atual.value is Tela.Entrada || estadoDaSaida.value is EstadoDaSaida.Saindo) return
        estadoDaSaida.value = EstadoDaSaida.Saindo
        escopo.launch {
            if (temEnvioPendente()) {
                // The current screen stays as it is; only the exit state carries the pending-send
                // notice, with the message from envioParado (null by default).
                estadoDaSaida.value = EstadoDaSaida.EnvioPendente(envioParado())
            } else {
                encerrar()
                // Runs only after encerrar returns, so the Entrada screen never appears before the
                // session is closed.
                irPara(Tela.Entrada)
            }
        }
    }

    // destino receives the current screen as Tela.Operacional, so these methods are meant only for
    // operational screens.
    private fun operacional(destino: (Tela.Operacional) -> Tela) {
        atual.quandoFor(Tela.Operacional::class) { irPara(destino(it)) }
    }

    // Every screen change clears the exit state, so a pending-send notice or Saindo never carries
    // over to the next screen.
    private fun irPara(tela: Tela) {
        atual.value = tela
        estadoDaSaida.value = EstadoDaSaida.Livre
    }
}
