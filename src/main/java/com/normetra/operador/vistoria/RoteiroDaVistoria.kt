package com.normetra.operador.vistoria

/**
 * O roteiro desta vistoria — as posições a fotografar, em ordem.
 *
 * Hoje é o [PADRAO], montado de `PosicaoDaFoto.CONHECIDAS`.
 *
 * @param posicoes as posições do roteiro, sem repetição.
 */
data class RoteiroDaVistoria(
    val posicoes: List<PosicaoDoRoteiro>,
) {
    init {
        require(posicoes.isNotEmpty()) { "roteiro vazio" }
        // Duplicates are caught by size: five entries naming only four distinct positions fail
        // here.
        require(posicoes.map { it.posicao }.toSet().size == posicoes.size) {
            "posição repetida no roteiro"
        }
    }

    /** As posições que a vistoria exige. */
    val obrigatorias: List<PosicaoDaFoto>
        get() = posicoes.filter { it.obrigatoria }.map { it.posicao }

    /**
     * O nome para exibir — o do roteiro, ou o [PosicaoDaFoto.rotulo] se a
     * posição não estiver nele.
     */
    fun rotuloDe(posicao: PosicaoDaFoto): String =
        posicoes.firstOrNull { it.posicao == posicao }?.rotulo ?: posicao.rotulo

    /**
     * PADRAO is built when the companion is first used, so an empty or repeating CONHECIDAS throws
     * from init at that point.
     */
    companion object {
        /**
         * Todas as posições conhecidas; RODAS e PAINEL são opcionais, o
         * resto obrigatório.
         */
        val PADRAO: RoteiroDaVistoria = RoteiroDaVistoria(
            PosicaoDaFoto.CONHECIDAS.map {
                PosicaoDoRoteiro(
                    posicao = it,
                    obrigatoria = it != PosicaoDaFoto.RODAS && it != PosicaoDaFoto.PAINEL,
                )
            },
        )
    }
}
