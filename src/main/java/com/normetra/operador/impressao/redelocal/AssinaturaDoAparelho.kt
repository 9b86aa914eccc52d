package com.normetra.operador.impressao.redelocal

import com.normetra.cripto.Cripto
import kotlin.io.encoding.Base64

/**
 * A assinatura Ed25519 dos pedidos, feita com a semente do aparelho.
 */
object AssinaturaDoAparelho {
    /** O cabeçalho em que o pedido carrega a assinatura. */
    const val CABECALHO: String = "X-Normetra-Assinatura-Aparelho"

    /** A assinatura de [corpo] com a semente deste aparelho, em Base64. */
    fun assinar(
        semente: ByteArray,
        corpo: String,
    ): String = Base64.encode(Cripto.assinarEd25519(semente, corpo.encodeToByteArray()))

    /** Se [assinatura] confere com [chavePublica]. Qualquer defeito na conta, `false`. */
    fun confere(
        chavePublica: ByteArray,
        corpo: String,
        assinatura: String?,
    ): Boolean {
        // A missing or non-Base64 signature is refused before any verification runs.
        val veio = assinatura?.let { base64(it) } ?: return false
        // Only IllegalArgumentException becomes false; any other exception from verification
        // reaches the caller.
        return try {
            Cripto.verificarEd25519(chavePublica, corpo.encodeToByteArray(), veio)
        } catch (_: IllegalArgumentException) {
            // assinatura ou chave malformada: recusa.
            false
        }
    }

    /** A chave pública decodificada de [base64], ou nulo se faltar, não for Base64 ou não tiver o tamanho certo. */
    fun chavePublica(base64: String?): ByteArray? =
        base64?.let { this.base64(it) }?.let { bytes -> if (bytes.size == BYTES_DA_CHAVE_PUBLICA) bytes else null }

    /**
     * Used for both the signature and the public key; malformed Base64 gives null, which both
     * callers treat as refusal.
     */
    private fun base64(texto: String): ByteArray? =
        try {
            Base64.decode(texto)
        } catch (_: IllegalArgumentException) {
            null
        }
}

/** Os bytes de uma chave Ed25519 pública. */
private const val BYTES_DA_CHAVE_PUBLICA = 32
