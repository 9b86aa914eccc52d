package com.normetra.operador.autorizacao

import com.normetra.dados.Permissao

/**
 * O que o supervisor autoriza, com a permissão que ele precisa ter na unidade.
 */
enum class AutorizacaoPedida(val permissao: Permissao) {
    /** Desconto acima do limite do papel do operador. */
    DESCONTO(Permissao.DESCONTO_AUTORIZAR),

    /** Entrega do veículo sem o pagamento. */
    ENTREGA_SEM_PAGAMENTO(Permissao.ENTREGA_SEM_PAGAMENTO),
}
