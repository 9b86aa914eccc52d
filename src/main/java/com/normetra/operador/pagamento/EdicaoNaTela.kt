/*
 * Holds, as one immutable value, what the operator picked and typed during the edit, plus save,
 * error and completion status.
 */
package com.normetra.operador.pagamento

import com.normetra.operador.dinheiro.MeioDePagamento

/**
 * Every field has a default, so EdicaoNaTela() is the blank starting point and each change goes
 * through copy.
 */
internal data class EdicaoNaTela(
    val escolhido: String? = null,
    val novo: MeioDePagamento? = null,
    val nsu: String = "",
    val bandeira: String = "",
    val codigoAutorizacao: String = "",
    val pergunta: MeioDePagamento? = null,
    val gravando: Boolean = false,
    val erro: String? = null,
    val concluida: String? = null,
)
