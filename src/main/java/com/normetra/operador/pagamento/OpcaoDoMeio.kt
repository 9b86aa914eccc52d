package com.normetra.operador.pagamento

import com.normetra.operador.dinheiro.MeioDePagamento

/** Um meio oferecido, com o aviso de bloqueio quando houver. */
data class OpcaoDoMeio(
    val meio: MeioDePagamento,
    val bloqueio: String? = null,
) {
    val rotulo get() = meio.rotulo
    /**
     * Any blocking notice, whatever its text, makes the option unavailable.
     */
    val disponivel get() = bloqueio == null
}
