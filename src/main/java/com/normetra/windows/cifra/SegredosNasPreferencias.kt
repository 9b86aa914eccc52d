/*
 * Finds and migrates the secrets kept in preferences. These are the Base64 values under
 * CHAVES_CIFRADAS and the string field of each object in the JSON array under LISTA_DOS_CELULARES.
 * temCifrados reports whether any of them already carries the marker, and migrar seals those that
 * don't and writes them back. Values that are not Base64, and list entries that are not objects
 * with a string field, are left untouched.
 */
package com.normetra.windows.cifra

import com.normetra.operador.armazenamento.Preferencias
import java.util.Base64
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class SegredosNasPreferencias(private val preferencias: Preferencias) {

    fun temCifrados(): Boolean {
        if (CHAVES_CIFRADAS.any { chave -> preferencias.ler(chave)?.let(::cifrado) == true }) return true
        return listaDosCelulares().any { item -> chaveDoCelular(item)?.let(::cifrado) == true }
    }

    fun migrar(protecao: ProtecaoDosDados) {
        for (chave in CHAVES_CIFRADAS) {
            val valor = preferencias.ler(chave) ?: continue
            // Only values that emCifra actually changed are written back.
            emCifra(valor, protecao)?.let { preferencias.gravar(chave, it) }
        }
        migrarACelulares(protecao)
    }

    private fun migrarACelulares(protecao: ProtecaoDosDados) {
        val lista = listaDosCelulares()
        val nova = lista.map { item ->
            val cifrada = chaveDoCelular(item)?.let { emCifra(it, protecao) } ?: return@map item
            // The cast holds because chaveDoCelular returns non-null only for objects; the other
            // fields of the entry are kept.
            JsonObject((item as JsonObject) + (CAMPO_DA_CHAVE_DO_CELULAR to JsonPrimitive(cifrada)))
        }
        // Nothing changed, so the preference is not rewritten.
        if (nova == lista) return
        preferencias.gravar(LISTA_DOS_CELULARES, JsonArray(nova).toString())
    }

    private fun listaDosCelulares(): List<JsonElement> = try {
        // A missing value, bad JSON, or a non-array value all yield an empty list.
        preferencias.ler(LISTA_DOS_CELULARES)?.let { Json.parseToJsonElement(it) } as? JsonArray ?: emptyList()
    } catch (e: SerializationException) {
        emptyList()
    }

    private fun chaveDoCelular(item: JsonElement): String? =
        ((item as? JsonObject)?.get(CAMPO_DA_CHAVE_DO_CELULAR) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun emCifra(valor: String, protecao: ProtecaoDosDados): String? {
        val bytes = deBase64(valor) ?: return null
        // Already-marked bytes return null, so running migrar twice never seals a value twice.
        if (ProtecaoPorChaveDoCofre.estaCifrado(bytes)) return null
        return Base64.getEncoder().encodeToString(protecao.proteger(bytes))
    }

    private fun cifrado(valor: String): Boolean =
        deBase64(valor)?.let(ProtecaoPorChaveDoCofre::estaCifrado) == true

    private fun deBase64(valor: String): ByteArray? = try {
        Base64.getDecoder().decode(valor)
    } catch (e: IllegalArgumentException) {
        null
    }
}
