/*
 * Function object that forwards a text to the operator navigation's abrirConsulta, unchanged.
 */
package com.normetra.windows.ui

import com.normetra.operador.navegacao.NavegacaoDoOperador

internal class AbrirConsultaAcao(private val navegacao: NavegacaoDoOperador) : (String) -> Unit {
    override fun invoke(texto: String) = navegacao.abrirConsulta(texto)
}
