package com.normetra.operador.vistoria

/**
 * O ângulo que uma foto da vistoria mostra do carro — "frente", "traseira",
 * "lateral_esq", "rodas", "painel". Não é um enum: o ângulo é texto livre, e
 * um ângulo fora de [CONHECIDAS] continua válido.
 */
data class PosicaoDaFoto(val valor: String) {
    init {
        // An empty value would give an empty file name and an empty label.
        require(valor.isNotEmpty()) { "posição vazia" }
    }

    /** A legenda do ângulo: "Frente", "Lado esq.", "Rodas"; o próprio valor se não houver. */
    val rotulo: String get() =
        ROTULOS[valor] ?: valor

    /**
     * O nome de arquivo desta foto: mantém os caracteres de `[a-z0-9_-]` e troca
     * cada outro byte do valor em UTF-8 por `%XX`.
     */
    val arquivo: String get() =
        valor.encodeToByteArray().joinToString("") { byte ->
            val c = byte.toInt().toChar()
            // Bytes above 0x7F are negative, so their char falls outside every range and is
            // escaped. Uppercase letters are escaped too: "ç" gives "%C3%A7", and "A" gives "%41".
            if (c in 'a'..'z' || c in '0'..'9' || c == '_' || c == '-') {
                c.toString()
            } else {
                "%" + (byte.toInt() and BYTE).toString(HEXADECIMAL).padStart(2, '0').uppercase()
            }
        }

    companion object {
        /**
         * Masks a sign-extended byte back to 0..255 before it is written in hex.
         */
        private const val BYTE = 255
        private const val HEXADECIMAL = 16

        val FRENTE = PosicaoDaFoto("frente")
        val TRASEIRA = PosicaoDaFoto("traseira")
        val LATERAL_ESQ = PosicaoDaFoto("lateral_esq")
        val LATERAL_DIR = PosicaoDaFoto("lateral_dir")
        val RODAS = PosicaoDaFoto("rodas")
        val PAINEL = PosicaoDaFoto("painel")

        /** Os ângulos que o app conhece. */
        val CONHECIDAS: List<PosicaoDaFoto> =
            listOf(FRENTE, TRASEIRA, LATERAL_ESQ, LATERAL_DIR, RODAS, PAINEL)

        // Legendas dos ângulos conhecidos, pelo valor.
        private val ROTULOS = mapOf(
            "frente" to "Frente",
            "traseira" to "Traseira",
            "lateral_esq" to "Lado esq.",
            "lateral_dir" to "Lado dir.",
            "rodas" to "Rodas",
            "painel" to "Painel / km",
        )
    }
}
