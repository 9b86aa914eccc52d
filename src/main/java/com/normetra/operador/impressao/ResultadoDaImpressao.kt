/*
 * Closed set of print outcomes, so a `when` over it must handle every case; only three cases carry
 * data: a job id or optional text.
 */
package com.normetra.operador.impressao

sealed interface ResultadoDaImpressao {
    data class NaFila(val pedidoId: String) : ResultadoDaImpressao
    data class FalhouNoWindows(val motivo: String?) : ResultadoDaImpressao
    data object Impresso : ResultadoDaImpressao
    data object SemImpressora : ResultadoDaImpressao
    data object Desconectada : ResultadoDaImpressao
    data object SemPapel : ResultadoDaImpressao
    data class Falha(val detalhe: String?) : ResultadoDaImpressao
}
