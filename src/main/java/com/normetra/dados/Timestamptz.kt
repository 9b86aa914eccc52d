package com.normetra.dados

import kotlin.time.Instant

/**
 * Conversão entre o texto de `timestamptz` do banco local e o [Instant] do Kotlin, nas duas
 * direções.
 *
 * O banco local pode trazer um espaço no lugar do `T` do RFC 3339, por isso o primeiro espaço vira
 * `T` antes de ler. Um texto que não é instante válido dá `null`.
 */
object Timestamptz {
    fun escrever(instante: Instant): String = instante.toString()

    /**
     * Only the first space is replaced. Text that cannot be read gives null instead of throwing.
     */
    fun ler(texto: String): Instant? = Instant.parseOrNull(texto.replaceFirst(' ', 'T'))
}
