package com.normetra.operador.armazenamento

import java.security.InvalidAlgorithmParameterException
import java.util.Base64

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM sobre a chave trazida por um lambda.
 *
 * O texto sai em Base64 com um byte do tamanho do IV, o IV e o cifrado, nessa ordem.
 */
class CifradorAesGcm(
    private val chave: () -> SecretKey,
) : Cifrador {
    override fun cifrar(dados: ByteArray): String {
        val cifra = Cipher.getInstance(TRANSFORMACAO)
        // Init without parameters makes the cipher pick a fresh IV on each call, so it must be
        // read after init.
        cifra.init(Cipher.ENCRYPT_MODE, chave())
        // With a 12-byte IV, byte 0 holds 12, bytes 1 to 12 hold the IV, and the rest is the
        // ciphertext plus its 16-byte tag.
        return Base64.getEncoder().encodeToString(
            byteArrayOf(cifra.iv.size.toByte()) + cifra.iv + cifra.doFinal(dados),
        )
    }

    override fun decifrar(texto: String): ByteArray {
        val chave = chave()
        val (iv, cifrado) = partes(texto)
        val cifra = Cipher.getInstance(TRANSFORMACAO)
        // Etiqueta que não fecha ou IV inválido: o texto não é legível com esta chave.
        try {
            // Only tag and parameter failures become CifraIlegivel; other cipher errors propagate.
            cifra.init(Cipher.DECRYPT_MODE, chave, GCMParameterSpec(BITS_DA_ETIQUETA, iv))
            return cifra.doFinal(cifrado)
        } catch (erro: AEADBadTagException) {
            throw CifraIlegivel(erro)
        } catch (erro: InvalidAlgorithmParameterException) {
            throw CifraIlegivel(erro)
        }
    }

    private fun partes(texto: String): Pair<ByteArray, ByteArray> =
        try {
            val tudo = Base64.getDecoder().decode(texto)
            // The byte is signed, so a size above 127 reads as negative and copyOfRange throws
            // IllegalArgumentException. An empty text fails here with an index error.
            val tamanhoDoIv = tudo[0].toInt()
            tudo.copyOfRange(1, 1 + tamanhoDoIv) to tudo.copyOfRange(1 + tamanhoDoIv, tudo.size)
        } catch (erro: IllegalArgumentException) {
            // Base64 inválido ou tamanho do IV fora do texto.
            throw CifraIlegivel(erro)
        } catch (erro: IndexOutOfBoundsException) {
            throw CifraIlegivel(erro)
        }
}

private const val TRANSFORMACAO = "AES/GCM/NoPadding"

/** Tamanho da etiqueta de autenticação do GCM, em bits. */
private const val BITS_DA_ETIQUETA = 128
