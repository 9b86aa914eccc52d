package com.normetra.operador.desconto

/** Tudo que a tela de desconto mostra de uma vez: o catálogo de convênios e o formulário. */
data class EstadoDoDesconto(
    val convenios: List<DescontoEscolhido> = emptyList(),
    val formulario: FormularioDoDesconto = FormularioDoDesconto(),
)
