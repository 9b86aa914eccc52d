package com.normetra.operador.patio

import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.operador.impressao.falhou
import com.normetra.operador.impressao.mensagem

/**
 * Estado da impressão do ticket.
 *
 * Decide se o botão diz "Imprimir ticket" ou "Imprimir de novo".
 */
data class EstadoDaImpressao(
    val imprimindo: Boolean = false,
    val resultado: ResultadoDaImpressao? = null,
    /** Quantas impressões deram certo até aqui, não só a última. */
    val impressos: Int = 0,
) {
    /** Depois do primeiro sucesso, o rótulo não volta a ser "Imprimir ticket". */
    val rotulo: String
        get() = if (impressos > 0) "Imprimir de novo" else "Imprimir ticket"

    /**
     * Null until the first result arrives.
     */
    val mensagem: String?
        get() = resultado?.mensagem

    /**
     * No result yet reads as not failed.
     */
    val falhou: Boolean
        get() = resultado?.falhou ?: false

    /**
     * Only Impresso adds to the count, so a failure after a success keeps the "Imprimir de novo"
     * label. Every result clears imprimindo.
     */
    internal fun depois(resultado: ResultadoDaImpressao) = copy(
        imprimindo = false,
        resultado = resultado,
        impressos = impressos + if (resultado == ResultadoDaImpressao.Impresso) 1 else 0,
    )
}
