package com.normetra.windows.ui

import com.normetra.operador.mapa.DesenhoDoAndar
import com.normetra.operador.mapa.Geometria
import com.normetra.operador.mapa.Ponto
import com.normetra.operador.mapa.VagaDesenhada
import kotlin.math.cos
import kotlin.math.sin

private const val METADE = 2.0
/**
 * Returned by escala when desenho.largura is not positive. Otherwise, for example, 1000 / 500
 * gives 2.0.
 */
private const val ESCALA_SEM_DESENHO = 1.0

/**
 * Converte a geometria das vagas no contorno usado na tela e acha a vaga que contém um ponto.
 */
object DesenhoNaTela {
    // Sem polígono, a geometria vira um retângulo girado em torno do próprio centro.
    fun contorno(geometria: Geometria): List<Ponto> {
        // A stored polygon is returned as is, and angle and size are ignored.
        geometria.poligono?.let { return it }
        val centro = Ponto(
            geometria.x + geometria.largura / METADE,
            geometria.y + geometria.altura / METADE,
        )
        // angulo is in degrees. The rotation is about the centre, not about the x,y corner.
        val angulo = Math.toRadians(geometria.angulo)
        fun canto(dx: Double, dy: Double) = Ponto(
            centro.x + dx * cos(angulo) - dy * sin(angulo),
            centro.y + dx * sin(angulo) + dy * cos(angulo),
        )
        val meiaLargura = geometria.largura / METADE
        val meiaAltura = geometria.altura / METADE
        // Corners run top-left, top-right, bottom-right, bottom-left. For example, x=0, y=0,
        // largura=4, altura=2, angulo=0 gives (0,0), (4,0), (4,2), (0,2).
        return listOf(
            canto(-meiaLargura, -meiaAltura),
            canto(meiaLargura, -meiaAltura),
            canto(meiaLargura, meiaAltura),
            canto(-meiaLargura, meiaAltura),
        )
    }

    /**
     * Average of the vertices. An empty contour divides 0.0 by zero and gives NaN.
     */
    fun centro(contorno: List<Ponto>): Ponto = Ponto(
        contorno.sumOf { it.x } / contorno.size,
        contorno.sumOf { it.y } / contorno.size,
    )

    /**
     * Ray casting: o ponto está dentro quando o raio horizontal cruza um número ímpar de bordas.
     */
    fun contem(contorno: List<Ponto>, ponto: Ponto): Boolean {
        var cruzamentos = 0
        for (indice in contorno.indices) {
            val de = contorno[indice]
            val ate = contorno[(indice + 1) % contorno.size]
            // The straddle test skips horizontal edges, so ate.y - de.y is never zero in the
            // division.
            if ((de.y > ponto.y) != (ate.y > ponto.y) &&
                ponto.x < (ate.x - de.x) * (ponto.y - de.y) / (ate.y - de.y) + de.x
            ) {
                cruzamentos++
            }
        }
        return cruzamentos % 2 == 1
    }

    // Havendo sobreposição, vence a última vaga da lista.
    fun vagaNoPonto(desenho: DesenhoDoAndar, ponto: Ponto): VagaDesenhada? =
        desenho.vagas.lastOrNull { contem(contorno(it.geometria), ponto) }

    // Escala pela largura; sem largura no desenho, não escala.
    fun escala(desenho: DesenhoDoAndar, largura: Double): Double =
        if (desenho.largura > 0.0) largura / desenho.largura else ESCALA_SEM_DESENHO
}
