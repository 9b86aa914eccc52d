/*
 * Gives the rest of the code one stateless entry point for hashing, HMAC, Ed25519 signing and
 * verification, Argon2id derivation, random bytes and byte comparison. Every method forwards its
 * arguments unchanged to the matching plataforma function and returns that result as is.
 */
package com.normetra.cripto

/**
 * Interface comum de criptografia da Normetra.
 *
 * Cada operacao e delegada a implementacao da plataforma para obter hashes,
 * assinaturas, chaves derivadas e bytes aleatorios.
 */
object Cripto {
    fun sha1(dados: ByteArray): ByteArray = plataformaSha1(dados)

    fun hmacSha1(chave: ByteArray, dados: ByteArray): ByteArray = plataformaHmacSha1(chave, dados)

    fun hmacSha256(chave: ByteArray, dados: ByteArray): ByteArray = plataformaHmacSha256(chave, dados)

    /**
     * A quantity of zero yields an empty array, and a negative one fails when the array is
     * allocated.
     */
    fun bytesAleatorios(quantidade: Int): ByteArray = plataformaBytesAleatorios(quantidade)

    fun chavePublicaEd25519(semente: ByteArray): ByteArray = plataformaChavePublicaEd25519(semente)

    fun assinarEd25519(semente: ByteArray, mensagem: ByteArray): ByteArray =
        plataformaAssinarEd25519(semente, mensagem)

    fun verificarEd25519(chavePublica: ByteArray, mensagem: ByteArray, assinatura: ByteArray): Boolean =
        plataformaVerificarEd25519(chavePublica, mensagem, assinatura)

    fun argon2id(segredo: ByteArray, sal: ByteArray, parametros: ParametrosDoArgon2): ByteArray =
        plataformaArgon2id(segredo, sal, parametros)

    /**
     * Use this, not contentEquals, when comparing computed HMACs or signatures.
     */
    fun iguaisEmTempoConstante(a: ByteArray, b: ByteArray): Boolean = plataformaIguaisEmTempoConstante(a, b)
}
