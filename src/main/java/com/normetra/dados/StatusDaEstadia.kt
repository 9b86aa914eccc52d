package com.normetra.dados

/** A situação da estadia. */
enum class StatusDaEstadia(val valor: String) {
    /**
     * temBaixa matches on valor; null or unknown strings give false.
     */
    ABERTA("aberta"),
    AGUARDANDO_PAGAMENTO("aguardando_pagamento"),
    PAGA("paga"),
    ENCERRADA("encerrada"),
    CANCELADA("cancelada"),
    EVADIDA("evadida");

    /**
     * PAGA is in NO_PATIO and COM_BAIXA but not EM_ABERTO.
     */
    companion object {
        /** Estadias com o carro ainda no pátio. */
        val NO_PATIO = listOf(ABERTA, AGUARDANDO_PAGAMENTO, PAGA)

        /** A conta ainda não fechou. */
        val EM_ABERTO = listOf(ABERTA, AGUARDANDO_PAGAMENTO)

        /** A saída já teve baixa. */
        val COM_BAIXA = listOf(PAGA, ENCERRADA)

        /** Diz, pelo valor cru, se o status tem baixa. */
        fun temBaixa(status: String?): Boolean = COM_BAIXA.any { it.valor == status }
    }
}
