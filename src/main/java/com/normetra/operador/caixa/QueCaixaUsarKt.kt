@file:JvmName("QueCaixaUsarKt")

package com.normetra.operador.caixa

// ── IMPEDIMENTOS ──────────────────────────────────────────────────────────────

const val CAIXA_DE_OUTRO_MODO =
    "O caixa deste aparelho foi aberto no outro modo (treinamento ou normal). " +
        "Feche-o e abra o caixa neste modo."
