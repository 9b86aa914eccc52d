package com.normetra.windows.ui

import androidx.compose.ui.unit.dp
import com.normetra.windows.MedidasForaDaCobertura

/**
 * This is an upper bound of 560.dp; narrower space keeps its own width.
 */
@MedidasForaDaCobertura
internal object MedidasDoTicketNaTela {
    /** Largura máxima do ticket na tela. */
    val larguraMaxima = 560.dp
}
