package com.normetra.windows.ui

import com.normetra.windows.MedidasForaDaCobertura

/**
 * Both are const, so their values are inlined where used.
 */
@MedidasForaDaCobertura
internal object Grade {
    /** Lado do quadrado da grade. */
    const val LADO = 24f
    /** Espessura das linhas da grade. */
    const val TRACO = 2f
}
