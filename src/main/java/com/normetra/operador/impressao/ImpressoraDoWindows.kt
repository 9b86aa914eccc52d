package com.normetra.operador.impressao

/**
 * A impressora do Windows da unidade.
 */
object ImpressoraDoWindows {
    /**
     * Constant, so an id saved by ImpressoraPreferida still matches after restarts.
     */
    const val ID = "windows-da-unidade"

    /**
     * Como ela aparece entre as impressoras conhecidas, com nome fixo e papel de 80 mm.
     */
    val CONHECIDA =
        ImpressoraConhecida(
            id = ID,
            nome = "Windows da unidade",
            papel = LarguraDoPapel.MM_80,
        )
}
