/*
 * Immutable snapshot grouping two nullable register records, a permission flag and the operation's
 * register.
 */
package com.normetra.operador.caixa

data class DoBanco(
    val caixa: CaixaDoAparelho?,
    val emOutroAparelho: CaixaEmOutroAparelho?,
    val permitido: Boolean,
    val operacao: CaixaDaOperacao,
)
