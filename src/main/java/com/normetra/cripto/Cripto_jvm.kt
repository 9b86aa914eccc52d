/*
 * Implements the plataforma functions that Cripto calls. Hashes and HMACs come from the JDK's
 * MessageDigest and Mac, and Ed25519 and Argon2id come from BouncyCastle. The only shared state is
 * one SecureRandom. Every other function builds a new digest, Mac, signer or generator on each
 * call, so nothing carries over between calls. Each of these objects must be initialised before
 * data is fed or a result is taken.
 */
package com.normetra.cripto

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * The same name goes to both Mac.getInstance and SecretKeySpec, so the key is tagged with the
 * algorithm that uses it.
 */
private const val HMAC_SHA1 = "HmacSHA1"
private const val HMAC_SHA256 = "HmacSHA256"

/**
 * Built once when the file loads and reused by every plataformaBytesAleatorios call.
 */
private val aleatorio = SecureRandom()

/**
 * Calcula SHA-1 usando criptografia interna da plataforma.
 * @param dados Bytes que serao calculados.
 * @return Bytes calculados.
 */
fun plataformaSha1(dados: ByteArray): ByteArray {
    // A new MessageDigest per call avoids sharing a non-thread-safe instance, and the result is
    // always 20 bytes.
    return MessageDigest.getInstance("SHA-1").digest(dados)
}

/**
 * Gera HMAC-SHA1 usando a criptografia interna da plataforma.
 * @param chave Chave secreta usada no calculo.
 * @param dados Bytes assinados ou verificados.
 * @return Bytes calculados.
 */
fun plataformaHmacSha1(chave: ByteArray, dados: ByteArray): ByteArray {
    return Mac.getInstance(HMAC_SHA1).run {
        // init must run before doFinal, or Mac throws IllegalStateException.
        init(SecretKeySpec(chave, HMAC_SHA1))
        doFinal(dados)
    }
}

/**
 * Gera HMAC-SHA256 usando a criptografia interna da plataforma.
 * @param chave Chave secreta usada no calculo.
 * @param dados Bytes assinados ou verificados.
 * @return Bytes calculados.
 */
fun plataformaHmacSha256(chave: ByteArray, dados: ByteArray): ByteArray {
    return Mac.getInstance(HMAC_SHA256).run {
        init(SecretKeySpec(chave, HMAC_SHA256))
        doFinal(dados)
    }
}

/**
 * Gera bytes aleatorios com o gerador seguro da plataforma.
 * @param quantidade Quantidade de bytes aleatorios a gerar.
 * @return Bytes aleatorios gerados.
 */
fun plataformaBytesAleatorios(quantidade: Int): ByteArray {
    // The array is allocated at the requested size and then filled in place by nextBytes.
    return ByteArray(quantidade).also(aleatorio::nextBytes)
}

/**
 * Calcula a chave publica Ed25519 a partir da semente privada.
 * @param semente Semente Ed25519 usada para derivar a chave.
 * @return Chave publica derivada da semente.
 */
fun plataformaChavePublicaEd25519(semente: ByteArray): ByteArray {
    // Offset 0 means the first 32 bytes of semente are read, so a shorter array makes the
    // constructor throw. The encoded public key is 32 bytes.
    return Ed25519PrivateKeyParameters(semente, 0).generatePublicKey().encoded
}

/**
 * Cria uma assinatura Ed25519 usando a criptografia interna da plataforma.
 * @param semente Semente privada usada para assinar.
 * @param mensagem Mensagem assinada ou verificada.
 * @return Assinatura Ed25519 da mensagem.
 */
fun plataformaAssinarEd25519(semente: ByteArray, mensagem: ByteArray): ByteArray {
    return Ed25519Signer()
        .apply {
            // true puts the signer in signing mode, and the message is fed only after init.
            init(true, Ed25519PrivateKeyParameters(semente, 0))
            update(mensagem, 0, mensagem.size)
        }
        .generateSignature()
}

/**
 * Confere uma assinatura Ed25519 usando a criptografia interna da plataforma.
 * @param chavePublica Chave publica usada para verificar a assinatura.
 * @param mensagem Mensagem assinada ou verificada.
 * @param assinatura Assinatura recebida junto com a mensagem.
 * @return True quando a assinatura e valida; false quando e invalida.
 */
fun plataformaVerificarEd25519(
    chavePublica: ByteArray,
    mensagem: ByteArray,
    assinatura: ByteArray
): Boolean {
    // Rejecting a wrong-length key here returns false instead of letting the
    // Ed25519PublicKeyParameters constructor throw.
    if (chavePublica.size != 32) return false

    return Ed25519Signer()
        .apply {
            // false puts the signer in verification mode against the given public key.
            init(false, Ed25519PublicKeyParameters(chavePublica, 0))
            update(mensagem, 0, mensagem.size)
        }
        .verifySignature(assinatura)
}

/**
 * Deriva uma chave Argon2id com o BouncyCastle.
 * @param segredo Valor secreto usado para derivar a chave.
 * @param sal Sal usado na derivacao.
 * @param parametros Custos de memoria, CPU e tamanho do resultado.
 * @return Bytes gerados.
 */
fun plataformaArgon2id(
    segredo: ByteArray,
    sal: ByteArray,
    parametros: ParametrosDoArgon2
): ByteArray {
    // The parameter values are passed through without range checks, so invalid costs surface as
    // BouncyCastle exceptions.
    val configuracao = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
        .withVersion(Argon2Parameters.ARGON2_VERSION_13)
        .withIterations(parametros.iteracoes)
        .withMemoryAsKB(parametros.memoriaKiB)
        .withParallelism(parametros.paralelismo)
        .withSalt(sal)
        .build()

    // The output array's size fixes the key length. For example, bytesDoResultado 32 yields a
    // 32-byte key filled by generateBytes.
    return ByteArray(parametros.bytesDoResultado).also { saida ->
        Argon2BytesGenerator()
            .apply { init(configuracao) }
            .generateBytes(segredo, saida)
    }
}

/**
 * Compara duas sequencias de bytes levando aproximadamente o mesmo tempo em qualquer resultado.
 * @param a Primeiro valor usado na comparacao.
 * @param b Segundo valor usado na comparacao.
 * @return True quando os dois valores sao iguais em tempo constante.
 */
fun plataformaIguaisEmTempoConstante(a: ByteArray, b: ByteArray): Boolean {
    // Arrays of different lengths return false. For equal lengths, the time does not depend on
    // where the bytes differ.
    return MessageDigest.isEqual(a, b)
}
