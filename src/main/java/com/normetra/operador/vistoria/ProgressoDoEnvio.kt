package com.normetra.operador.vistoria

/**
 * Até onde o envio da vistoria chegou.
 */
data class ProgressoDoEnvio(
    val vistoriaId: String? = null,
    /** Não se sabe se a abertura da vistoria chegou a acontecer. */
    val aberturaIncerta: Boolean = false,
    /** Posições já registradas. */
    val registradas: Set<PosicaoDaFoto> = emptySet(),
    /** A conclusão da vistoria, se houver. */
    val conclusao: ConclusaoDaVistoria? = null,
)
