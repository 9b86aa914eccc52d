package com.normetra.operador.estorno

import com.normetra.operador.caixa.CaixaDaOperacao

/** Dados do estorno vindos do banco. */
internal data class DoBancoDoEstorno(
    val pagamentos: List<PagamentoEstornavel>,
    val caixa: CaixaDaOperacao,
    val permitido: Boolean
)
