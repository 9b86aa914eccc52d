/*
 * Checks Ed25519 signatures against a single public key. ler decodes a trimmed Base64 X.509 key
 * and returns null on bad Base64 or an invalid key spec, so the private constructor is only
 * reached with a parsed key. confere returns false for bad Base64 or a SignatureException.
 */
package com.normetra.windows.versao

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class ChaveDasVersoes private constructor(
    private val chave: PublicKey,
) {

    fun confere(dados: ByteArray, assinatura: String): Boolean {
        val bytes = try {
            // Trimming accepts surrounding whitespace, such as a trailing newline.
            Base64.getDecoder().decode(assinatura.trim())
        } catch (e: IllegalArgumentException) {
            return false
        }

        return try {
            // Each call gets its own Signature object, so calls share no verifier state.
            Signature.getInstance(ALGORITMO).run {
                initVerify(chave)
                update(dados)
                verify(bytes)
            }
        } catch (e: SignatureException) {
            // assinatura ilegível conta como não conferida.
            false
        }
    }

    companion object {
        private const val ALGORITMO = "Ed25519"

        // Lê a chave pública SPKI (X.509) codificada em Base64.
        fun ler(base64: String): ChaveDasVersoes? =
            try {
                val especificacao = X509EncodedKeySpec(Base64.getDecoder().decode(base64.trim()))

                ChaveDasVersoes(
                    KeyFactory.getInstance(ALGORITMO).generatePublic(especificacao),
                )
            } catch (e: IllegalArgumentException) {
                null
            } catch (e: InvalidKeySpecException) {
                null
            }
    }
}
