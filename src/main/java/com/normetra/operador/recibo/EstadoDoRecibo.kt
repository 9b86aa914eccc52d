/*
 * Immutable receipt screen state whose derived properties gate printing and choose the message to
 * show and whether it means failure.
 */
package com.normetra.operador.recibo

import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.operador.impressao.falhou

/** O que a tela do recibo desenha. */
data class EstadoDoRecibo(
    val carregando: Boolean = true,
    val indisponivel: String? = null,
    val cliente: ClienteDigitado = ClienteDigitado(),
    val editavel: Boolean = false,
    val avisoDoFormulario: String? = null,
    val avisoDoCliente: String? = null,
    val erroDoNome: String? = null,
    val erroDoDocumento: String? = null,
    val trabalhando: Boolean = false,
    val erro: String? = null,
    val resultado: ResultadoDaImpressao? = null,
) {
    /**
     * Requires that loading has finished, that there is no unavailability reason and that no
     * operation is running.
     */
    val podeImprimir: Boolean
        get() = !carregando && indisponivel == null && !trabalhando

    /**
     * An error takes precedence over the print result's message.
     */
    val mensagem: String?
        get() = erro ?: resultado?.mensagemDoRecibo

    /**
     * A null result counts as not failed.
     */
    val falhou: Boolean
        get() = erro != null || resultado?.falhou == true
}
