package com.normetra.operador.marca

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpStatusCode

import java.util.concurrent.CancellationException

/** Maior logo aceito, em bytes. */
const val MAXIMO_DO_LOGO_EM_BYTES = 2 * 1024 * 1024

/** A assinatura que abre todo PNG. */
private val ASSINATURA_DO_PNG = byteArrayOf(
    0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
    0x0D, 0x0A, 0x1A, 0x0A,
)

/**
 * Baixa o logo da rede, limitado em tamanho.
 */
class BaixaDoLogo(private val http: HttpClient) {

    /**
     * Os bytes do PNG em [url], ou `null` ao primeiro sinal de problema.
     *
     * O cancelamento é repassado; qualquer outra falha vira `null`.
     *
     * @param url URL do logo.
     *
     * @return Os bytes, ou `null`.
     */
    suspend fun baixar(url: String): ByteArray? =
        try {
            val resposta = http.get(url)
            when {
                // Any status but 200, even another 2xx, yields null.
                resposta.status != HttpStatusCode.OK -> null
                else -> {
                    val bytes = resposta.readRawBytes()
                    // Accepts at most 2,097,152 bytes starting with the 8-byte PNG signature; an
                    // empty or shorter body yields null.
                    if (bytes.size <= MAXIMO_DO_LOGO_EM_BYTES && ehPng(bytes)) bytes else null
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of becoming null below.
            throw e
        } catch (e: Exception) {
            null
        }

    /** Confere se os bytes começam com a assinatura do PNG. */
    private fun ehPng(bytes: ByteArray): Boolean =
        bytes.size >= ASSINATURA_DO_PNG.size &&
            bytes.copyOf(ASSINATURA_DO_PNG.size).contentEquals(ASSINATURA_DO_PNG)
}
