package com.normetra.operador.fila

import com.normetra.dados.StatusDaEstadia

/**
 * Valores dos status de estadia em aberto, ainda sem pagamento.
 */
internal val SEM_PAGAMENTO = StatusDaEstadia.EM_ABERTO.map { it.valor }
