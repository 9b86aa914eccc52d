package com.normetra.operador.mapa

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * A forma e a posição na planta: o retângulo `x`, `y`, `largura`, `altura`,
 * o `angulo` e, opcionalmente, o polígono em pontos [x, y] (null quando a
 * forma é apenas o retângulo).
 */
data class Geometria(
    val x: Double,
    val y: Double,
    val largura: Double,
    val altura: Double,
    val angulo: Double = 0.0,
    val poligono: List<Ponto>? = null,
) {
    /**
     * Posição de alcance: até onde este bloco estende a planta. O polígono
     * entra na conta junto com o canto do retângulo.
     */
    val alcance: Ponto
        get() = Ponto(
            maxOf(x + largura, poligono?.maxOfOrNull { it.x } ?: 0.0),
            maxOf(y + altura, poligono?.maxOfOrNull { it.y } ?: 0.0),
        )

    companion object {
        /**
         * Interpreta as medidas vindas como texto e o polígono em JSON. Null
         * quando alguma das medidas falta ou não é número.
         */
        fun ler(
            posX: String?,
            posY: String?,
            largura: String?,
            altura: String?,
            angulo: String?,
            poligono: String?,
        ): Geometria? {
            // The return inside map leaves ler itself, so one absent or non-numeric measure makes
            // the whole result null; "12,5" fails because of the comma.
            val medidas = listOf(posX, posY, largura, altura).map { it?.toDoubleOrNull() ?: return null }
            // A missing or unreadable angle falls back to 0.0 instead of rejecting the shape.
            return Geometria(
                x = medidas[0],
                y = medidas[1],
                largura = medidas[2],
                altura = medidas[3],
                angulo = angulo?.toDoubleOrNull() ?: 0.0,
                poligono = pontos(poligono),
            )
        }

        /** "[[0,0],[4.5,0],[4.5,2],[0,2]]"; se o JSON vier malformado o polígono é ignorado. */
        private fun pontos(texto: String?): List<Ponto>? {
            // Valid JSON that is not an array, such as an object, is treated like malformed text.
            val array = texto?.let {
                try {
                    Json.parseToJsonElement(it) as? JsonArray
                } catch (e: SerializationException) { null }
            } ?: return null
            // One invalid point drops the whole polygon, and the shape keeps only its rectangle.
            return array.map { ponto(it as? JsonArray) ?: return null }
        }

        private fun ponto(par: JsonArray?): Ponto? {
            val valores = par?.map { (it as? JsonPrimitive)?.doubleOrNull ?: return null }
            // Each point needs exactly two numbers; [1] or [1, 2, 3] is rejected.
            return if (valores != null && valores.size == 2) Ponto(valores[0], valores[1]) else null
        }
    }
}
