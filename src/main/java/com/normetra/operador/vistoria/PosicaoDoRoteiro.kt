package com.normetra.operador.vistoria

/**
 * Uma foto no roteiro da vistoria: a [posicao], uma [descricao] opcional e se
 * ela é [obrigatoria].
 *
 * Sem [descricao], o rótulo cai no [PosicaoDaFoto.rotulo].
 */
data class PosicaoDoRoteiro(
    val posicao: PosicaoDaFoto,
    val descricao: String? = null,
    /** Obrigatória por padrão. */
    val obrigatoria: Boolean = true,
) {
    /** A descrição, ou o rótulo da posição. */
    val rotulo: String get() = descricao ?: posicao.rotulo
}
