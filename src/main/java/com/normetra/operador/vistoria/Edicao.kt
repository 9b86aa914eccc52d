package com.normetra.operador.vistoria

/**
 * O que o operador vai acumulando enquanto captura a vistoria.
 */
internal data class Edicao(
    // Onde o operador está dentro da sequência agora (ou null se não há posição atual).
    val posicao: PosicaoDaFoto? = null,
    // Fotos já capturadas, por posição.
    val fotos: Map<PosicaoDaFoto, FotoCapturada> = emptyMap(),
    // Avarias declaradas.
    val avarias: Set<Avaria> = emptySet(),
    val campos: CamposDaVistoria = CamposDaVistoria(),
    val guardada: Boolean = false,
    // Último erro da câmera, para a tela mostrar como alerta.
    val erroDaCamera: String? = null,
    val completando: Boolean = false,
)
