package com.normetra.operador.dinheiro

/**
 * Máscara centavos-primeiro: cada dígito entra à direita, empurrando o anterior
 * para a esquerda, como uma calculadora de caixa. O valor fica sempre em
 * centavos inteiros.
 */
data class ValorDigitado(val centavos: Long = 0L) {

    /**
     * Com sete dígitos ou mais já digitados, mais uma tecla passaria de
     * R$ 999.999,99; aí o valor volta intacto.
     */
    fun teclar(digito: Char): ValorDigitado =
        if (digito.isDigit() && centavos <= 9_999_999L)
            /**
             * Shift left and append: keys 1 then 2 give 12 centavos. The guard caps the result at
             * 99_999_999, which is R$ 999.999,99.
             */
            ValorDigitado(centavos * 10 + digito.digitToInt())
        else this

    /** Apaga o último dígito digitado. */
    fun apagar(): ValorDigitado = ValorDigitado(centavos / 10)
}
