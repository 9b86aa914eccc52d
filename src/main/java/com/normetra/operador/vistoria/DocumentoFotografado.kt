package com.normetra.operador.vistoria

/**
 * As duas fotos extras da recepção: o documento do condutor e o CRLV do veículo.
 *
 * [valor] identifica o documento e compõe a chave do arquivo; [rotulo] é o nome do documento
 * numa frase ("Tirar foto do documento do condutor").
 */
public enum class DocumentoFotografado(public val valor: String, public val rotulo: String) {
    /**
     * Changing a valor changes the stored keys: CRLV for liberação "abc" maps to
     * "liberacoes/abc/crlv.jpg".
     */
    DOCUMENTO("documento", "do documento do condutor"),
    CRLV("crlv", "do CRLV"),
    ;

    /** A chave do objeto na pasta de liberações (sem prefixo de veículo). */
    public fun chaveNa(liberacaoId: String): String = "$PASTA_DAS_LIBERACOES/$liberacaoId/$valor.jpg"

    public companion object {
        private val porValor = entries.associateBy { it.valor }

        /**
         * Throws NoSuchElementException for a valor that matches no entry.
         */
        public fun doValor(valor: String): DocumentoFotografado = porValor.getValue(valor)

        public const val PASTA_DAS_LIBERACOES: String = "liberacoes"
    }
}
