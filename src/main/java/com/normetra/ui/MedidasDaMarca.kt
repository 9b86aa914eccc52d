package com.normetra.ui

import androidx.compose.ui.unit.dp

/**
 * As medidas da logo e da pílula que a sustenta.
 */
internal object MedidasDaMarca {
    /** A proporção usada para dimensionar a logo. */
    const val PROPORCAO_DO_LOGO = 3

    /**
     * A luminância abaixo da qual um fundo é tratado como escuro.
     */
    const val LUMINANCIA_DO_FUNDO_ESCURO = 0.5f

    /**
     * Quanto o ícone respira dentro da pílula.
     */
    val respiroDaPilula = 4.dp
}
