/*
 * Validates and formats Brazilian taxpayer documents. Input is normalized, then tried as an
 * 11-digit CPF and, failing that, as a 14-character CNPJ. Both checks share the same module-11
 * routine and differ only in length rules and top weight. ler calls the private constructor only
 * after validation, which lets formatado and mascarado slice fixed positions.
 */
package com.normetra.dominio

private const val TAMANHO_DO_CPF = 11
private const val TAMANHO_DO_CNPJ = 14
private const val VERIFICADORES = 2
private const val ONZE = 11
private const val MENOR_PESO = 2
private const val MAIOR_PESO_DO_CNPJ = 9
private const val MAIOR_PESO_DO_CPF = 11

data class DocumentoDoCliente private constructor(
    val normalizado: String,
    val tipo: TipoDeDocumento,
) {
    /**
     * Example: CPF 12345678909 becomes 123.456.789-09, and a CNPJ takes the 2.3.3/4-2 grouping.
     */
    val formatado: String
        get() =
            when (tipo) {
                TipoDeDocumento.CPF ->
                    "${normalizado.substring(0, 3)}." +
                        "${normalizado.substring(3, 6)}." +
                        "${normalizado.substring(6, 9)}-" +
                        normalizado.substring(9)
                TipoDeDocumento.CNPJ ->
                    "${normalizado.substring(0, 2)}." +
                        "${normalizado.substring(2, 5)}." +
                        "${normalizado.substring(5, 8)}/" +
                        "${normalizado.substring(8, 12)}-" +
                        normalizado.substring(12)
            }

    /**
     * A CPF hides its first three and last two digits, as in ***.456.789-**, while a CNPJ is shown
     * in full.
     */
    val mascarado: String
        get() =
            when (tipo) {
                TipoDeDocumento.CPF -> "***." +
                    "${normalizado.substring(3, 6)}." +
                    "${normalizado.substring(6, 9)}-**"
                TipoDeDocumento.CNPJ -> formatado
            }

    companion object {
        /**
         * Lowercase ASCII is uppercased before filtering, so 'a' survives as 'A', while
         * punctuation and accented letters are dropped; "123.456.789-09" gives "12345678909".
         */
        fun normalizar(entrada: String): String =
            entrada
                .map { letra -> if (letra in 'a'..'z') letra.uppercaseChar() else letra }
                .filter { letra -> letra in '0'..'9' || letra in 'A'..'Z' }
                .joinToString("")

        fun ler(entrada: String): DocumentoDoCliente? {
            val normalizado = normalizar(entrada)
            val tipo =
                when {
                    cpfValido(normalizado) -> TipoDeDocumento.CPF
                    cnpjValido(normalizado) -> TipoDeDocumento.CNPJ
                    else -> return null
                }
            return DocumentoDoCliente(normalizado, tipo)
        }

        private fun cpfValido(n: String): Boolean =
            n.length == TAMANHO_DO_CPF &&
                n.all { letra -> letra.isDigit() } &&
                verificadoresConferem(n, MAIOR_PESO_DO_CPF)

        /**
         * Only the last two characters must be digits, so the first twelve may be letters, which
         * verificador weighs by their code minus '0' ('A' counts 17).
         */
        private fun cnpjValido(n: String): Boolean =
            n.length == TAMANHO_DO_CNPJ &&
                n.takeLast(VERIFICADORES).all { caractere -> caractere.isDigit() } &&
                verificadoresConferem(n, MAIOR_PESO_DO_CNPJ)

        private fun verificadoresConferem(n: String, maiorPeso: Int): Boolean {
            // Rejects repeated characters such as 00000000000, whose sums are zero and would
            // otherwise pass.
            if (n.all { letra -> letra == n.first() }) return false
            val base = n.dropLast(VERIFICADORES)
            val primeiro = verificador(base, maiorPeso)
            // The second check character sums over the base plus the first, so both are derived
            // before the full comparison.
            val segundo = verificador(base + primeiro, maiorPeso)
            return n == base + primeiro + segundo
        }

        // Módulo 11, com pesos de MENOR_PESO a maiorPeso repetidos da direita para a esquerda
        private fun verificador(texto: String, maiorPeso: Int): Char {
            // Weights cycle from the rightmost character: 2 to 11 for CPF and 2 to 9 for CNPJ.
            val soma =
                texto.reversed().withIndex().sumOf { item ->
                    (item.value - '0') * (MENOR_PESO + item.index % (maiorPeso - MENOR_PESO + 1))
                }
            val resto = soma % ONZE
            // Remainders 0 and 1 yield '0'; otherwise the result is 11 minus the remainder, so
            // remainder 3 gives '8'.
            return ('0' + if (resto < 2) 0 else ONZE - resto)
        }
    }
}
