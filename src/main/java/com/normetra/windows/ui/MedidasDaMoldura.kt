package com.normetra.windows.ui

import androidx.compose.ui.unit.dp
import com.normetra.windows.MedidasForaDaCobertura

/**
 * At widest, the 216.dp menu plus the 1120.dp content cap total 1336.dp.
 */
@MedidasForaDaCobertura
internal object MedidasDaMoldura {
    /** Largura da coluna do menu da moldura. */
    val menu = 216.dp

    /** Tamanho do selo no botão do menu. */
    val selo = 22.dp

    /** Teto da largura da coluna de conteúdo na moldura. */
    val conteudo = 1120.dp
}
