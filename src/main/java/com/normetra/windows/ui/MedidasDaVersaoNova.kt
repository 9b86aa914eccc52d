package com.normetra.windows.ui

import androidx.compose.ui.unit.dp
import com.normetra.windows.MedidasForaDaCobertura

/**
 * The notice, at 420.dp, is narrower than the 720.dp text column.
 */
@MedidasForaDaCobertura
internal object MedidasDaVersaoNova {
    /** Largura do aviso. */
    val larguraDoAviso = 420.dp

    /** Largura do texto. */
    val larguraDoTexto = 720.dp

    /** Altura do passo a passo. */
    val alturaDoPassoAPasso = 560.dp
}
