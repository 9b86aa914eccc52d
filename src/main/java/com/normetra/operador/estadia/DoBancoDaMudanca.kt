package com.normetra.operador.estadia

import com.normetra.operador.estorno.PagamentoEstornavel

/** O que a mudança da estadia precisa ver no banco. */
internal data class DoBancoDaMudanca(
    val estadia: EstadiaParaMudar?,
    val pagamentos: List<PagamentoEstornavel>,
    val podeCancelar: Boolean,
    val podeReabrir: Boolean,
    val podeMarcarEvasao: Boolean,
)
