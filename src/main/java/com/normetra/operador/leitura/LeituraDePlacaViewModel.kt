package com.normetra.operador.leitura

import com.normetra.operador.patio.ComplementoDaEntrada
import com.normetra.operador.patio.NovaEntradaViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * O operador mira a placa com a câmera do celular e o app lê — sem ninguém
 * digitar nada. Aqui fica o cérebro dessa tela: guardar o que está
 * acontecendo (procurando, leu, sem permissão) e, quando lê uma placa,
 * levar o número para a mesma entrada que o teclado já usa.
 *
 * Não fica amarrado à câmera nem ao reconhecimento de texto: ele recebe as
 * *leituras* já interpretadas ([LinhaReconhecida]), quadro a quadro.
 *
 * Preencher a placa vai para o mesmo [NovaEntradaViewModel] do teclado:
 * não existe um caminho só para quem digita e outro, paralelo, para quem lê.
 *
 * Quando a câmera enxerga a placa, o app tenta estimar a cor aparente da
 * lataria. Se não houver amostra, a cor continua vazia.
 */
class LeituraDePlacaViewModel(
    val entrada: NovaEntradaViewModel,
    private val estabilizador: EstabilizadorDeLeitura,
) {

    private val atual = MutableStateFlow<EstadoDaLeitura>(EstadoDaLeitura.VerificandoPermissao)

    /** O que a tela mostra: qual a situação, e o que o app leu por último. */
    val estado: StateFlow<EstadoDaLeitura> = atual.asStateFlow()

    // ── Permissão ────────────────────────────────────────────────────────────

    /**
     * A tela confirmou se já tem a permissão da câmera. Se já tem, liga a
     * leitura (a menos que a câmera já esteja ligada); se não tem e ainda
     * estava verificando, manda para a tela de pedir permissão.
     */
    fun permissaoVerificada(concedida: Boolean) {
        val agora = atual.value
        when {
            concedida && !agora.cameraLigada -> procurar()
            !concedida && agora == EstadoDaLeitura.VerificandoPermissao ->
                atual.value = EstadoDaLeitura.PedindoPermissao
            // Concedida mas a câmera já estava ligada: não reinicia a análise
            // por um callback repetido.
            else -> Unit
        }
    }

    /** O operador respondeu o pedido de permissão do Android. */
    fun permissaoRespondida(concedida: Boolean) {
        if (concedida) procurar() else atual.value = EstadoDaLeitura.SemPermissao
    }

    // ── Quadro a quadro ──────────────────────────────────────────────────────

    /**
     * A câmera entregou um quadro com as linhas que o reconhecimento de
     * texto leu nele. Só é analisado enquanto o estado atual permite.
     */
    fun quadro(
        linhas: List<LinhaReconhecida>,
        lataria: (CaixaNoQuadro) -> AmostraDaLataria? = { null },
    ) {
        // Frames that arrive while the state doesn't allow analysis are dropped here, before the
        // stabiliser sees them, so they never count toward a reading.
        if (!atual.value.analisando) return

        // A null result leaves the state and the entry as they were; the next frame tries again.
        val leitura = estabilizador.analisar(linhas) ?: return

        // Colour is only estimated when the reading has a box and the sampler returns a sample.
        // With the default sampler it always stays null.
        val veiculo = leitura.caixa?.let(lataria)?.let(CorDaLataria::estimar)
        atual.value = EstadoDaLeitura.Lida(leitura, veiculo)
        entrada.preencherPelaCamera(leitura.placa.placa)
    }

    // ── Do que foi lido ──────────────────────────────────────────────────────

    /** A placa leu errado: descarta tudo e volta a apontar a câmera. */
    fun lerDeNovo() {
        // Outside a reading there is nothing to discard: the entry isn't cleared and the
        // stabiliser keeps what it has gathered.
        if (atual.value !is EstadoDaLeitura.Lida) return
        entrada.limpar()
        procurar()
    }

    /** Para a tela herdar a placa lida, em vez de escrevê-la de novo. */
    fun placaParaEditar(): String? =
        (atual.value as? EstadoDaLeitura.Lida)?.leitura?.placa?.placa

    fun registrarEntrada(complemento: ComplementoDaEntrada) {
        // Without a plate read by the camera nothing is registered.
        val placa = placaParaEditar() ?: return
        // Se o teclado não tem a placa lida, preenche de novo antes de registrar.
        if (entrada.estado.value.teclado.placa != placa) {
            entrada.preencherPelaCamera(placa)
        }
        entrada.registrar(complemento)
    }

    /** O carro foi registrado: volta a apontar para a próxima placa. */
    fun outraEntrada() {
        entrada.outraEntrada()
        // This runs after the entry is reset, but it only restarts the search if the state is
        // still a reading.
        lerDeNovo()
    }

    private fun procurar() {
        // Resetting here makes every new search start without what was analysed before.
        estabilizador.reiniciar()
        atual.value = EstadoDaLeitura.Procurando
    }
}
