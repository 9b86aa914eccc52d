package com.normetra.operador.estadia

/** O que pode ser feito, do jeito que aparece na tela. */
enum class MudancaPossivel(val rotulo: String, val devolvePagamento: Boolean) {
    /**
     * rotulo is the on-screen text; only evasion keeps the payment.
     */
    CANCELAR("Cancelar estadia", devolvePagamento = true),
    REABRIR("Reabrir estadia", devolvePagamento = true),
    MARCAR_EVASAO("Marcar evasão", devolvePagamento = false),
}
