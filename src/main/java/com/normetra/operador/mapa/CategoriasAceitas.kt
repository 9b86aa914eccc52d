package com.normetra.operador.mapa

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * As categorias de veículo aceitas, lidas de um texto JSON com uma lista de ids.
 *
 * `null` quer dizer "todas": texto ausente, inválido ou que não seja uma lista
 * não restringe nada.
 */
object CategoriasAceitas {
    fun ler(texto: String?): Set<String>? {
        texto ?: return null
        // Malformed text is caught here. Valid JSON that is not an array also yields null, which
        // means all.
        val lista = try {
            Json.parseToJsonElement(texto) as? JsonArray
        } catch (e: SerializationException) {
            null
        } ?: return null
        // Só os valores primitivos da lista viram ids; o resto é ignorado.
        return lista.mapNotNull { (it as? JsonPrimitive)?.content }.toSet()
    }

    /**
     * A null set accepts anything, even a null category. An empty set, read from "[]", accepts
     * nothing.
     */
    fun aceita(aceitas: Set<String>?, categoriaVeiculoId: String?): Boolean =
        aceitas == null || categoriaVeiculoId in aceitas
}
