package com.normetra.operador.caixa

/**
 * O caixa da unidade, aberto em outro aparelho.
 *
 * `codigoDoAparelho` é o código curto do aparelho onde o caixa foi aberto,
 * quando conhecido.
 */
data class CaixaEmOutroAparelho(
    val id: String,
    val codigoDoAparelho: String?,
    val abertoEm: String,
)
