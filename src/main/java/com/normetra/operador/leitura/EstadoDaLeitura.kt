package com.normetra.operador.leitura

import com.normetra.operador.entrada.CorDoVeiculo

/**
 * Estado da tela de leitura.
 */
sealed class EstadoDaLeitura(
    /** Se a câmera fica ligada neste estado. */
    val cameraLigada: Boolean,
    /** Se os quadros da câmera estão sendo analisados. */
    val analisando: Boolean,
) {
    /** Verificando se a permissão da câmera já foi dada. */
    data object VerificandoPermissao : EstadoDaLeitura(cameraLigada = false, analisando = false)

    /** Pedindo a permissão; a câmera fica desligada. */
    data object PedindoPermissao : EstadoDaLeitura(cameraLigada = false, analisando = false)

    /** A permissão foi negada. */
    data object SemPermissao : EstadoDaLeitura(cameraLigada = false, analisando = false)

    /**
     * This is the only state that both shows the camera and analyses frames.
     */
    data object Procurando : EstadoDaLeitura(cameraLigada = true, analisando = true)

    /**
     * The camera stays on but analysis stops, so the confirmed reading is not replaced while this
     * state lasts.
     */
    data class Lida(
        val leitura: LeituraConfirmada,
        /** Cor da lataria, ou null se não for conhecida. */
        val corDaLataria: CorDoVeiculo? = null,
    ) : EstadoDaLeitura(cameraLigada = true, analisando = false)
}
