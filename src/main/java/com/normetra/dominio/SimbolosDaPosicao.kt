/*
 * Names the symbol groups a plate position may accept.
 */
package com.normetra.dominio

enum class SimbolosDaPosicao(val codigo: String, val aceitos: Set<Char>) {
    LETRAS("letras", letras),
    NUMEROS("numeros", numeros),
    LETRAS_E_NUMEROS("letras_e_numeros", letras + numeros),
}
