/*
 * Downloads a manifest, its signature and related files over HTTP, each resolved against the
 * manifest's URL. manifesto() fetches the manifest and its ".sig" sibling, both bypassing caches.
 * baixar() streams a named file to disk while reporting progress. Every response goes through
 * conferir before its body is read, so a non-2xx status becomes an IOException.
 */
package com.normetra.windows.versao

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.readRawBytes
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/**
 * Implementação por HTTP: busca o manifesto, a assinatura e os arquivos relativos à URL do
 * manifesto. Em códigos HTTP fora da faixa 2xx, lança IOException com a URL e o código recebido.
 */
class FonteHttpDasVersoes(
    private val http: HttpClient,
    urlDoManifesto: String,
) : FonteDasVersoes {

    private val manifesto = URI(urlDoManifesto)

    override suspend fun manifesto(): ManifestoBaixado {
        val bytes = semCache(manifesto.toString())
        // The signature URL is the manifest URL with ".sig" appended, so "versao.json" becomes
        // "versao.json.sig".
        val assinatura = semCache("$manifesto.sig").decodeToString()
        return ManifestoBaixado(bytes, assinatura)
    }

    override suspend fun baixar(arquivo: String, destino: Path, aoAvancar: (lidos: Long) -> Unit) {
        // resolve replaces the manifest's last path segment, so "pacote.zip" against
        // ".../v/versao.json" gives ".../v/pacote.zip".
        val url = manifesto.resolve(arquivo).toString()
        http.prepareGet(url).execute { resposta ->
            conferir(resposta)
            val canal = resposta.bodyAsChannel()
            val buffer = ByteArray(65536)
            var recebidos = 0L
            // newOutputStream with no options creates the file or truncates an existing one.
            Files.newOutputStream(destino).use { saida ->
                while (true) {
                    // A negative count marks the end of the body.
                    val lidos = canal.readAvailable(buffer)
                    if (lidos < 0) break
                    saida.write(buffer, 0, lidos)
                    recebidos += lidos
                    // aoAvancar receives the running total, not the size of this chunk.
                    aoAvancar(recebidos)
                }
            }
        }
    }

    // Busca sem cache, para não receber uma cópia antiga.
    private suspend fun semCache(url: String): ByteArray {
        val resposta = http.get(url) {
            header(HttpHeaders.CacheControl, "no-cache")
        }
        conferir(resposta)
        return resposta.readRawBytes()
    }

    private fun conferir(resposta: HttpResponse) {
        if (!resposta.status.isSuccess()) {
            throw IOException("${resposta.request.url}: HTTP ${resposta.status.value}")
        }
    }
}
