package com.normetra.operador.desconto

// Mensagens do desconto da saída.
private const val SEM_COBRANCA = "A cobrança mudou. Abra o desconto de novo."
private const val SEM_MOTIVO = "Informe o motivo do desconto."
private const val SEM_VALOR = "Informe o valor do desconto."
private const val ACIMA_DO_TOTAL = "O desconto é maior que o valor a cobrar."
/**
 * Unlike the other messages, this one names a way forward: online supervisor approval.
 */
private const val ACIMA_DO_LIMITE =
    "Acima do limite do seu papel: um supervisor precisa autorizar com e-mail e senha (com internet)."
