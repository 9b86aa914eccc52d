package com.normetra.operador.impressao

/**
 * Um pedaço da folha, já interpretado.
 */
sealed interface ItemDaPrevia {

    /** Uma linha com todos os seus blocos. */
    data class Linha(
        val trechos: List<Trecho>,
        val centralizada: Boolean = false,
        val miuda: Boolean = false,
        /** Espaço entre uma linha e a próxima, em pontos (ESC 3). */
        val pontosEntreLinhas: Int = 30,
    ) : ItemDaPrevia {
        /**
         * Joins the blocks with no separator and drops their styles, so bold or inverted text
         * reads the same as plain text here.
         */
        val texto: String get() = trechos.joinToString("") { it.texto }
    }

    /** Um pedaço de texto com o próprio estilo. Letras seguidas no mesmo estilo ficam juntas. */
    data class Trecho(
        val texto: String,
        val negrito: Boolean = false,
        val invertido: Boolean = false,
        val larguraDobrada: Boolean = false,
        val alturaDobrada: Boolean = false,
    )

    /** Uma imagem de pontos, linha a linha: ligado ou desligado. */
    data class Imagem(val linhas: List<List<Boolean>>) : ItemDaPrevia

    /**
     * Um código de barras em Code 128.
     *
     * [alturaEmPontos] e [pontosPorModulo] vêm dos comandos GS h e GS w da folha.
     */
    data class Barras(
        val conteudo: String,
        val alturaEmPontos: Int,
        val pontosPorModulo: Int,
    ) : ItemDaPrevia

    /** O ponto onde a impressora corta. */
    data object Corte : ItemDaPrevia
}
