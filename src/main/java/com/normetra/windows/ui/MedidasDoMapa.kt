package com.normetra.windows.ui

import androidx.compose.ui.unit.dp
import com.normetra.windows.MedidasForaDaCobertura

/**
 * FORA_DO_FILTRO is an alpha from 0 to 1, so 0.35f leaves filtered-out items faint but still
 * visible.
 */
@MedidasForaDaCobertura
internal object MedidasDoMapa {
    /** Lado da vaga no plano. */
    val vaga = 72.dp

    /** Tamanho do ponto da cor do setor. */
    val corDoSetor = 12.dp

    /** Largura do painel de detalhe. */
    val detalhe = 320.dp

    /** Espessura do contorno. */
    val contorno = 1.dp

    /** Opacidade do que fica fora do filtro. */
    const val FORA_DO_FILTRO = 0.35f
}
