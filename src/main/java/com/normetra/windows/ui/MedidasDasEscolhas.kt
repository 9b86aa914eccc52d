package com.normetra.windows.ui

import androidx.compose.ui.unit.dp
import com.normetra.windows.MedidasForaDaCobertura

/**
 * MAXIMO_NA_TELA is a count of choices, not a dp measure.
 */
@MedidasForaDaCobertura
internal object MedidasDasEscolhas {
    /** Tamanho do ícone. */
    val icone = 20.dp

    /** Quantas escolhas cabem na tela, no máximo. */
    const val MAXIMO_NA_TELA = 40
}
