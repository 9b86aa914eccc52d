package com.normetra.windows.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.normetra.operador.mapa.DesenhoDoAndar
import com.normetra.operador.mapa.MapaViewModel
import com.normetra.operador.mapa.Ponto

/**
 * Seleciona a vaga desenhada sob o toque, convertendo a posição do toque
 * para a escala do desenho do andar.
 */
private class ToqueNoMapaDesenhado(
    private val desenho: DesenhoDoAndar,
    private val escala: Double,
    private val mapa: MapaViewModel,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Tap positions are divided by escala to reach drawing coordinates, e.g. escala 2.0 turns
        // a tap at (300, 120) into Ponto(150.0, 60.0). A tap outside every vaga keeps the current
        // selection.
        detectTapGestures(
            onTap = { posicao ->
                val alvo = DesenhoNaTela.vagaNoPonto(
                    desenho,
                    Ponto(posicao.x / escala, posicao.y / escala),
                )
                if (alvo != null) mapa.selecionar(alvo.vaga.id)
            },
        )
    }
}
