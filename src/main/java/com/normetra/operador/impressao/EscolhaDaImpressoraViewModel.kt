package com.normetra.operador.impressao

import com.powersync.PowerSyncException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A regra no meio da tela: acha as impressoras disponiveis, anota a escolha no
 * celular e a publica no banco para os outros celulares da unidade a verem tambem.
 */
class EscolhaDaImpressoraViewModel(
    private val escopo: CoroutineScope,
    private val impressoras: ImpressoraDeTicket,
    private val preferida: ImpressoraPreferida,
    private val publicar: suspend (ImpressoraConhecida?) -> Unit = {},
) {
    // Starts from the choice saved on this phone, so it shows before any search or publish
    // finishes.
    private val atual = MutableStateFlow(estadoInicial(preferida.ler()))
    val estado: StateFlow<EstadoDaEscolhaDaImpressora> = atual.asStateFlow()

    init {
        buscar()
    }

    /** Pede as impressoras disponiveis de novo. */
    fun buscar() {
        // The flag is raised at once, and only the launched search clears it.
        atual.update { it.copy(buscando = true) }
        escopo.launch {
            val disponiveis = impressoras.disponiveis()
            atual.update { it.copy(buscando = false, disponiveis = disponiveis) }
        }
    }

    /** O celular passa a falar com essa impressora. A unidade recebe o aviso. */
    fun escolher(impressora: ImpressoraConhecida, papel: LarguraDoPapel) {
        // The chosen paper width replaces the printer's own, so the saved and published copies
        // both carry it.
        val escolhida = impressora.copy(papel = papel)
        preferida.escolher(escolhida)
        atual.update { it.copy(escolhida = escolhida) }
        // The local choice is already applied, and publishing runs afterwards; only its outcome
        // lands in erro.
        publicarNoBanco(escolhida)
    }

    fun informarIpDaRede(ip: String) = atual.update { it.copy(ipDaRede = ip, erroDaRede = null) }

    fun informarPortaDaRede(porta: String) = atual.update { it.copy(portaDaRede = porta, erroDaRede = null) }

    /** Escolhe a impressora de rede pelo IP e pela porta informados; se forem invalidos, avisa na tela. */
    fun usarImpressoraDeRede(papel: LarguraDoPapel) {
        val endereco = EnderecoDeRede.ler(atual.value.ipDaRede, atual.value.portaDaRede)
        if (endereco == null) {
            atual.update {
                it.copy(erroDaRede = "Confira o IP (como 192.168.0.50) e a porta (de 1 a 65535) da impressora.")
            }
            return
        }
        // The id comes from the address, which lets estadoInicial refill IP and port from it
        // later.
        val rede = ImpressoraConhecida(
            id = endereco.id,
            nome = "Impressora de rede ${endereco.texto}",
            papel = papel,
        )
        escolher(rede, papel)
    }

    /** Esquece a escolha neste aparelho e avisa a unidade. */
    fun esquecer() {
        preferida.esquecer()
        atual.update { it.copy(escolhida = null) }
        publicarNoBanco(null)
    }

    /**
     * Grava a escolha na unidade ativa. Se o PowerSync falhar, o motivo segue no estado.
     */
    private fun publicarNoBanco(impressora: ImpressoraConhecida?) {
        escopo.launch {
            // Only PowerSyncException is caught. A success sets erro back to null, clearing an
            // earlier failure.
            val erro = try {
                publicar(impressora)
                null
            } catch (e: PowerSyncException) {
                ERRO_AO_PUBLICAR
            }
            atual.update { it.copy(erroAoPublicar = erro) }
        }
    }
}
