package com.normetra.operador.patio

/** Qual registro do pátio e a ação que o funcionário escolheu sobre ele. */
data class AcaoPedida(
    val estadiaId: String,
    val acao: AcaoNoRegistro,
)
