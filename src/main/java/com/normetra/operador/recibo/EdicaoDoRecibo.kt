/*
 * Editing state for the receipt: load flag, loaded data, typed client, per-field errors, and the
 * busy, error and print-result outcomes.
 */
package com.normetra.operador.recibo

import com.normetra.operador.impressao.ResultadoDaImpressao

internal data class EdicaoDoRecibo(
    val carregado: Boolean = false,
    val dados: DadosDoRecibo? = null,
    val indisponivel: String? = null,
    val cliente: ClienteDigitado = ClienteDigitado(),
    val erroDoNome: String? = null,
    val erroDoDocumento: String? = null,
    val trabalhando: Boolean = false,
    val erro: String? = null,
    val resultado: ResultadoDaImpressao? = null,
)
