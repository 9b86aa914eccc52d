package com.normetra.operador.patio

/** O estado da tela do pátio. [carregado] separa "não veio ainda" de "está vazio". */
data class EstadoDoPatio(
    val itens: List<ItemDoPatio> = emptyList(),
    val carregado: Boolean = false,
)
