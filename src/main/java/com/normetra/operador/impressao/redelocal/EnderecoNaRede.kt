package com.normetra.operador.impressao.redelocal

/**
 * Onde mora o programa do Windows na rede: endereço e porta.
 *
 * @param endereco IPv4 em decimal (`192.168.0.15`).
 */
data class EnderecoNaRede(
    val endereco: String,
    val porta: Int,
) {
    companion object {

        /**
         * O texto como IPv4, sem o escopo (`%...`), ou `null` se não for.
         */
        fun ipv4(texto: String): String? {
            val semEscopo = texto.substringBefore('%')
            // split keeps empty pieces, so "1..2.3" or a trailing dot fails the octet check. The
            // octet check's round-trip through toString rejects "01" and non-ASCII digits.
            val partes = semEscopo.split('.')

            // Quatro octetos, todos válidos.
            return semEscopo.takeIf { partes.size == 4 && partes.all { octetoValido(it) } }
        }

        /**
         * Decimal de 0 a 255, do jeito que seria escrito à mão.
         *
         * `+5`, `٣` e o zero à esquerda (`01`) são números, mas não são o texto
         * que vai num `host:port`.
         */
        private fun octetoValido(parte: String): Boolean =
            parte.isNotEmpty() &&
                parte.all { it.isDigit() } &&
                parte.toIntOrNull()
                    ?.let { it <= 255 && it.toString() == parte } == true
    }
}
