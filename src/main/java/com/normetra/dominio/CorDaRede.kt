package com.normetra.dominio

/** Versões de uma cor de marca já prontas para cada papel na tela. */
data class CorDaRede(
    /** A cor como a rede a mandou. */
    val cor: CorRgb,
    /** Cor do texto e ícone por cima de [cor]. */
    val textoSobre: CorRgb,
    /** Fundo de botão ao receber o ponteiro: [cor] com 15% da cor oposta a [textoSobre]. */
    val hover: CorRgb,
    /** Fundo de botão pressionado: [cor] com 30% da cor oposta a [textoSobre]. */
    val pressionada: CorRgb,
    /** A cor para uso como texto ou ícone, já legível sobre os fundos do tema. */
    val comoTexto: CorRgb,
)
