package com.normetra.operador.servico

/** O que o banco devolve para a tela. */
internal data class DoBancoDoServico(
    val catalogo: List<ServicoDoCatalogo>,
    val lancados: List<ServicoLancado>,
    val permitida: Boolean,
)
