package com.normetra.operador.documento

/**
 * Os textos que o operador vê ao imprimir cada documento (o relatório e o comprovante): enquanto
 * monta, quando imprime, quando fica na fila do Windows, quando o Windows não imprime e quando falha.
 */
class TextosDoDocumento(
    val montando: String,
    val impresso: String,
    val naFila: String,
    val naoSaiuNoWindows: String,
    val falha: String,
) {
    companion object {
        /**
         * A single shared instance per document; every field is a val, so screens can reuse it
         * without copying.
         */
        val RELATORIO =
            TextosDoDocumento(
                montando = "Montando o relatório…",
                impresso = "Relatório impresso.",
                naFila = "Relatório enviado ao Windows pela internet: sai na impressora dele quando ele receber.",
                naoSaiuNoWindows = "O Windows não imprimiu o relatório.",
                falha = "Não foi possível imprimir o relatório. Tente de novo.",
            )

        /**
         * Both `impresso` and `naFila` promise two copies (vias); change them together if the copy
         * count changes.
         */
        val COMPROVANTE =
            TextosDoDocumento(
                montando = "Montando o comprovante…",
                impresso = "Comprovante impresso (2 vias).",
                naFila = "Comprovante enviado ao Windows pela internet: as 2 vias saem na impressora dele quando ele receber.",
                naoSaiuNoWindows = "O Windows não imprimiu o comprovante.",
                falha = "Não foi possível imprimir o comprovante. Tente de novo.",
            )
    }
}
