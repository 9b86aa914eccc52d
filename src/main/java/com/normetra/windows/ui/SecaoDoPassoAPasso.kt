package com.normetra.windows.ui

/**
 * Uma seção do passo a passo: o título, os passos, na ordem em que o
 * cliente os vê, e um alerta opcional.
 */
data class SecaoDoPassoAPasso(
    val titulo: String,
    val passos: List<String>,
    val alerta: String? = null,
)
