/*
 * Identifies one inspection by stay, moment and, for claims only, an occurrence, and converts that
 * key to and from underscore-joined text.
 */
package com.normetra.operador.vistoria

/**
 * De qual vistoria um dado é: a estadia, o momento e, no sinistro, a ocorrência.
 */
data class ChaveDaVistoria(
    val estadiaId: String,
    val momento: MomentoDaVistoria,
    /** Só na vistoria de sinistro. */
    val ocorrencia: String? = null,
) {
    /**
     * Ties an occurrence to the SINISTRO moment, so texto has a third part only for that moment,
     * which is the one case ler accepts with three parts.
     */
    init {
        require(ocorrencia == null || momento == MomentoDaVistoria.SINISTRO) {
            "ocorrência só na vistoria de sinistro"
        }
    }
    /** As partes não nulas da chave unidas por [SEPARADOR]. */
    val texto: String
        get() = listOfNotNull(estadiaId, momento.valor, ocorrencia).joinToString(SEPARADOR)

    companion object {
        private const val SEPARADOR = "_"

        private const val SO_O_MOMENTO = 2
        private const val COM_A_OCORRENCIA = 3

        /** `null` quando o texto não forma uma chave válida. */
        fun ler(texto: String): ChaveDaVistoria? {
            val partes = texto.split(SEPARADOR)
            val momento = partes.getOrNull(1)?.let(MomentoDaVistoria::doValorOuNulo)
            return when {
                // Any empty part rejects the text, as with a doubled or trailing separator, and so
                // does an unknown moment; "E1_m_O9" parses only when m is the SINISTRO value.
                partes.any {it.isEmpty() } || momento == null -> null
                partes.size == SO_O_MOMENTO -> ChaveDaVistoria(partes[0], momento)
                // A two-part SINISTRO text is still accepted on the previous branch, giving a key
                // with a null occurrence.
                partes.size == COM_A_OCORRENCIA && momento == MomentoDaVistoria.SINISTRO ->
                    ChaveDaVistoria(partes[0], momento, ocorrencia = partes[2])
                else -> null
            }
        }
    }
}
