/*
 * Turns a JSON text into a dot font with one dot style per strip style. deJson reads the fallback
 * character and the "estilos" object, then builds a style for every EstiloDaFaixa entry, looked up
 * by its nome. Each style maps its glyphs by "caractere". A missing key makes getValue throw.
 */
package com.normetra.operador.impressao

import com.normetra.ticket.EstiloDaFaixa
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A fonte, já lida: um estilo de pontos por estilo da faixa.
 */
class FonteDePontos(private val estilos: Map<EstiloDaFaixa, EstiloDePontos>) {
    /**
     * A style absent from the map throws NoSuchElementException.
     */
    fun estilo(estilo: EstiloDaFaixa): EstiloDePontos = estilos.getValue(estilo)

    companion object {
        fun deJson(texto: String): FonteDePontos {
            val json = Json.parseToJsonElement(texto).jsonObject
            val substituto = json.getValue("substituto").jsonPrimitive.content
            val estilos = json.getValue("estilos").jsonObject
            return FonteDePontos(
                EstiloDaFaixa.entries.associateWith { estilo(estilos.getValue(it.nome).jsonObject, substituto) },
            )
        }

        private fun estilo(json: JsonObject, substituto: String): EstiloDePontos {
            // If two glyphs share a "caractere", associate keeps the later one.
            val glifos = json.getValue("glifos").jsonArray.map { it.jsonObject }.associate { glifo ->
                glifo.getValue("caractere").jsonPrimitive.content to GlifoDePontos(
                    avanco = glifo.inteiro("avanco"),
                    x = glifo.inteiro("x"),
                    y = glifo.inteiro("y"),
                    linhas = glifo.getValue("linhas").jsonArray.map { it.jsonPrimitive.content },
                )
            }
            // The fallback character must be among this style's own glyphs, or getValue throws.
            return EstiloDePontos(
                altura = json.inteiro("altura"),
                glifos = glifos,
                substituto = glifos.getValue(substituto),
            )
        }

        // Throws when the value is not an integer primitive.
        private fun JsonObject.inteiro(nome: String): Int = getValue(nome).jsonPrimitive.int
    }
}
