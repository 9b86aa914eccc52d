/*
 * Encrypts and decrypts byte arrays with AES-GCM under a 256-bit key that a CofreDaChave keeps as
 * Base64 text. The key is loaded on first use and then cached. A new key is generated only when
 * the store holds none and temDadosCifrados reports no existing ciphertext. It is then written and
 * read back to confirm. Every output starts with MARCADOR, which is also bound as associated data,
 * so estaCifrado lets callers tell protected blobs from plain ones.
 */
package com.normetra.windows.cifra

import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class ProtecaoPorChaveDoCofre(
    private val cofre: CofreDaChave,
    private val temDadosCifrados: () -> Boolean,
) : ProtecaoDosDados {

    private val aleatorio = SecureRandom()
    /**
     * Null until garantirChave first succeeds; if loading throws, it stays null and the next call
     * tries the store again.
     */
    private var chave: ByteArray? = null

    /**
     * Synchronized so two threads racing on the first call cannot each create and store a
     * different key.
     */
    @Synchronized
    fun garantirChave(): ByteArray = chave ?: chaveDoCofreOuNova().also { chave = it }

    private fun chaveDoCofreOuNova(): ByteArray {
        val guardada = cofre.ler()
        // A stored key that is malformed throws instead of being replaced, since replacing it
        // would orphan existing ciphertext.
        return if (guardada != null) chaveDoCofre(guardada) else criarChave()
    }

    // Formato: MARCADOR + nonce + texto cifrado com a etiqueta do GCM
    override fun proteger(dados: ByteArray): ByteArray {
        // A fresh random nonce per call, because GCM must never reuse a nonce under one key. For a
        // 32-byte input the output is 4 + 12 + 32 + 16 = 64 bytes.
        val nonce = ByteArray(BYTES_DO_NONCE).also(aleatorio::nextBytes)
        return MARCADOR + nonce + cifra(Cipher.ENCRYPT_MODE, nonce).doFinal(dados)
    }

    override fun desproteger(protegidos: ByteArray): ByteArray {
        // Missing the marker raises the same exception type as a failed tag, so callers treat both
        // as undecryptable.
        if (!estaCifrado(protegidos)) throw AEADBadTagException("sem o marcador do Normetra")
        val inicioDoTexto = MARCADOR.size + BYTES_DO_NONCE
        val nonce = protegidos.copyOfRange(MARCADOR.size, inicioDoTexto)
        // doFinal checks the GCM tag and throws AEADBadTagException on a wrong key or altered
        // bytes.
        return cifra(Cipher.DECRYPT_MODE, nonce)
            .doFinal(protegidos, inicioDoTexto, protegidos.size - inicioDoTexto)
    }

    private fun cifra(modo: Int, nonce: ByteArray): Cipher =
        Cipher.getInstance(TRANSFORMACAO).apply {
            init(modo, SecretKeySpec(garantirChave(), ALGORITMO_DA_CHAVE), GCMParameterSpec(BITS_DA_ETIQUETA, nonce))
            // The marker is authenticated as AAD, so changing it makes decryption fail.
            updateAAD(MARCADOR)
        }

    private fun chaveDoCofre(texto: String): ByteArray {
        val bytes = try {
            Base64.getDecoder().decode(texto)
        } catch (erro: IllegalArgumentException) {
            throw IOException("a chave do cofre não é Base64", erro)
        }
        if (bytes.size != BYTES_DA_CHAVE) throw IOException("a chave do cofre não tem $BYTES_DA_CHAVE bytes")
        return bytes
    }

    private fun criarChave(): ByteArray {
        // A new key could never open data sealed under the lost one, so creation is refused while
        // such data exists.
        if (temDadosCifrados()) throw IOException("há dados cifrados e o cofre não tem a chave")
        val nova = KeyGenerator.getInstance(ALGORITMO_DA_CHAVE)
            .apply { init(BITS_DA_CHAVE, aleatorio) }
            .generateKey()
            .encoded
        cofre.gravar(Base64.getEncoder().encodeToString(nova))
        // Reading back and comparing confirms the store really kept the key before any data is
        // sealed with it.
        val guardada = cofre.ler()
        if (guardada == null || !chaveDoCofre(guardada).contentEquals(nova)) throw IOException("o cofre não guardou a chave")
        return nova
    }

    companion object {
        /**
         * This checks only the prefix, so unencrypted bytes that happen to begin with MARCADOR
         * also count as encrypted.
         */
        fun estaCifrado(bytes: ByteArray): Boolean =
            bytes.size >= MARCADOR.size && bytes.copyOf(MARCADOR.size).contentEquals(MARCADOR)
    }
}
