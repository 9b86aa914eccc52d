package com.normetra.cripto

/**
 * Parametros explicitos usados para derivar chaves Argon2id.
 *
 * @property iteracoes Numero de passagens de custo usadas pelo Argon2id.
 * @property memoriaKiB Memoria de trabalho em KiB reservada pelo algoritmo.
 * @property paralelismo Numero de lanes usadas internamente durante o calculo.
 * @property bytesDoResultado Tamanho da chave derivada em bytes.
 */
data class ParametrosDoArgon2(
    val iteracoes: Int,
    val memoriaKiB: Int,
    val paralelismo: Int,
    val bytesDoResultado: Int
)
