package com.normetra.dominio

/**
 * Os temas, seus fundos e a cor com que o conteúdo se afasta deles.
 */
internal enum class TemaDasCores(
    val fundos: List<CorRgb>,
    val afastarCom: CorRgb,
) {
    /** Fundo branco; afasta com o preto. */
    CLARO(listOf(CorRgb.BRANCO), CorRgb.PRETO),

    /** As duas cores do tema escuro; afasta com o branco. */
    ESCURO(listOf(CorRgb.ESCURO, CorRgb.SUPERFICIE_ESCURA), CorRgb.BRANCO),
}
