package com.normetra.operador.servico

/**
 * Quantos serviços foi feito.
 *
 * Guardada em milésimos, e toda a aritmética aqui é de inteiro, sem surpresa
 * de ponto flutuante na última casa. Cabe em `numeric(10,3)`.
 */
data class QuantidadeDoServico(val milesimos: Long) {

    init {
        require(milesimos in 1..MAXIMO) { "quantidade fora de numeric(10,3) maior que zero: $milesimos" }
    }

    /** A quantidade no formato canônico, com três casas: `12.000`, `12.500`, `0.333`. */
    val texto: String get() = "${milesimos / MILESIMOS_POR_UNIDADE}.${fracao()}"

    /** O jeito de uma mão lê. `0.500` vira `0,5` e `2.000` vira `2`, sem o zero sobrando. */
    val naTela: String get() {
        val inteira = milesimos / MILESIMOS_POR_UNIDADE
        val resto = fracao().trimEnd('0')
        return if (resto.isEmpty()) "$inteira" else "$inteira,$resto"
    }

    /**
     * O total do lançamento: quantidade vezes o valor da linha.
     *
     * Nulo quando o total passaria de [MAXIMO_DO_TOTAL].
     */
    fun total(unitario: Long): Long? =
        if (unitario > 0 && milesimos > LIMITE_DO_PRODUTO / unitario) {
            // Checking against LIMITE_DO_PRODUTO divided by unitario keeps the multiplication from
            // overflowing Long; a zero unitario skips the division.
            null
        } else {
            // Arredonda o meio milésimo pra cima.
            (milesimos * unitario + MEIO_MILESIMO) / MILESIMOS_POR_UNIDADE
        }

    private fun fracao() = (milesimos % MILESIMOS_POR_UNIDADE).toString().padStart(CASAS, '0')

    companion object {

        /** Uma unidade inteira. */
        val UMA = QuantidadeDoServico(MILESIMOS_POR_UNIDADE)

        /** O teto de `numeric(10,3)`, em milésimos. */
        const val MAXIMO = 9_999_999_999L

        /** O teto do total: 9 999 999 999,99. */
        const val MAXIMO_DO_TOTAL = 999_999_999_999L

        /** O maior produto de milésimos pelo unitário que, arredondado, não passa de [MAXIMO_DO_TOTAL]. */
        private const val LIMITE_DO_PRODUTO = 999_999_999_999_499L

        /**
         * Lê o que o operador digitou, ou nulo. Aceita ponto ou vírgula, até três
         * casas, e nunca zero.
         */
        fun ler(texto: String): QuantidadeDoServico? {
            val entrada = FORMATO.matchEntire(texto.trim()) ?: return null
            // Padding on the right makes "1,5" read as 1 500, not 1 005, and a missing fraction
            // pads to 0. Seven digits and three places top out at exactly MAXIMO.
            val milesimos = entrada.groupValues[1].toLong() * MILESIMOS_POR_UNIDADE +
                entrada.groupValues[2].padEnd(CASAS, '0').toLong()
            // "0" and "0,000" match the format, so this returns null instead of letting the
            // constructor throw.
            return if (milesimos > 0) QuantidadeDoServico(milesimos) else null
        }
    }
}

private const val MILESIMOS_POR_UNIDADE = 1000L
/**
 * Added before dividing so totals round half up: 1 500 × 3 = 4 500, and (4 500 + 500) / 1000 = 5.
 */
private const val MEIO_MILESIMO = 500L
private const val CASAS = 3

/**
 * Até sete dígitos inteiros, ou isso com uma vírgula ou ponto e até três casas
 * do outro lado. Nem espaço no meio, nem sinal.
 */
private val FORMATO = Regex("""^(\d{1,7})(?:[.,](\d{1,3}))?$""")
