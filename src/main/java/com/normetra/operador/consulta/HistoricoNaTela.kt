package com.normetra.operador.consulta

/** O que a tela do histórico mostra. */
sealed interface HistoricoNaTela {
    /**
     * A data object is a single shared instance with a generated toString and equals, so every
     * loading state compares equal.
     */
    data object Carregando : HistoricoNaTela

    /**
     * As visitas anteriores do mesmo carro. [resumo] é uma linha de resumo para a tela. [atual] são
     * os operadores da estadia atual; vem `null` quando não são conhecidos.
     */
    data class Visitas(
        val resumo: String,
        val visitas: List<VisitaAnterior>,
        val atual: OperadoresDaEstadia? = null,
    ) : HistoricoNaTela

    /** O histórico não pôde ser mostrado; [mensagem] diz por quê. */
    data class Indisponivel(val mensagem: String) : HistoricoNaTela
}
