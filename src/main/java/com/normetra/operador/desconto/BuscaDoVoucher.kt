package com.normetra.operador.desconto

/** Resultado da busca de um voucher: o desconto encontrado ou a razão da recusa. */
sealed interface BuscaDoVoucher {
    /**
     * Exactly one outcome per lookup: a discount or a refusal message, never both.
     */
    data class Encontrado(val desconto: DescontoEscolhido) : BuscaDoVoucher
    data class Recusado(val mensagem: String) : BuscaDoVoucher
}
