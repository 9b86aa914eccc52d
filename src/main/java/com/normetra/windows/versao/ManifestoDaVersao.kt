package com.normetra.windows.versao

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal class ManifestoDaVersao(
    val versao: String,
    val arquivo: String,
    val sha256: String,
    val tamanho: Long,
    /* Os comandos de manutenção publicados com esta versão; vazia se o manifesto não os traz. */
    val comandos: List<ComandoPublicado>,
) {
    companion object {
        /* Lê o manifesto; devolve null se o texto não for um objeto JSON ou se faltar algum
           campo. */
        fun de(texto: String): ManifestoDaVersao? {
            val objeto = try {
                // Valid JSON that is not an object, such as an array or a bare number, also ends
                // in null.
                Json.parseToJsonElement(texto) as? JsonObject
            } catch (e: SerializationException) {
                return null
            } ?: return null
            // Each "?: return null" leaves de itself, so one missing or mistyped field rejects the
            // whole manifest.
            return ManifestoDaVersao(
                versao = objeto.texto("versao") ?: return null,
                arquivo = objeto.texto("arquivo") ?: return null,
                sha256 = objeto.texto("sha256") ?: return null,
                tamanho = objeto.inteiro("tamanho") ?: return null,
                /* Uma pasta ausente é um manifesto sem comandos; uma pasta presente que não lê
                   até o fim derruba o manifesto inteiro. */
                comandos = comandos(objeto) ?: return null,
            )
        }

        private fun comandos(objeto: JsonObject): List<ComandoPublicado>? {
            // A key holding JSON null counts as present, not absent. It fails the array check
            // below and rejects the manifest.
            val lista = objeto["comandos"] ?: return emptyList()
            val vetor = lista as? JsonArray ?: return null
            // map is inline, so "return null" inside it exits comandos, and one bad item discards
            // every command.
            return vetor.map { item ->
                val comando = item as? JsonObject ?: return null
                ComandoPublicado(
                    id = comando.texto("id") ?: return null,
                    arquivo = comando.texto("arquivo") ?: return null,
                    sha256 = comando.texto("sha256") ?: return null,
                    tamanho = comando.inteiro("tamanho") ?: return null,
                )
            }
        }
    }
}
