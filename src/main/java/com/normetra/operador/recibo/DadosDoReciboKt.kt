@file:JvmName("DadosDoReciboKt")

package com.normetra.operador.recibo

import com.normetra.ticket.TomadorDoRecibo

/** Motivo exibível quando a estadia não tem recibo. */
const val RECIBO_INDISPONIVEL = "Esta estadia não tem pagamento registrado para emitir recibo."

/** Aviso de recibo sem o cliente quando não há internet. */
const val SEM_O_CLIENTE_SEM_INTERNET = "Sem internet: o recibo sai sem o nome e o CPF ou CNPJ do cliente."

/** Aviso de recibo sem o cliente quando o servidor não o manda. */
const val SEM_O_CLIENTE_DO_SERVIDOR = "O servidor não mandou o nome e o CPF ou CNPJ do cliente: o recibo sai sem eles."

/** Verdadeiro quando o tomador não tem nome nem documento. */
internal val TomadorDoRecibo.vazio: Boolean
    get() = nome == null && documento == null
