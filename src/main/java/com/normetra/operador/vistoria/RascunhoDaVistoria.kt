package com.normetra.operador.vistoria

/**
 * Uma vistoria ainda em andamento: os dados guardados e o JPEG de cada posição
 * já fotografada.
 */
data class RascunhoDaVistoria(
    val vistoria: VistoriaGuardada,
    val jpegs: Map<PosicaoDaFoto, ByteArray>,
)
