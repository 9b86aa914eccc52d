package com.normetra.operador.impressao.redelocal

/**
 * Resposta do servidor da rede local: o status, o corpo e, quando houver, a
 * assinatura do corpo com o nome do cabeçalho que a leva.
 */
data class RespostaDaRedeLocal(
    val status: Int,
    val corpo: String,
    val assinatura: String? = null,
    val cabecalhoDaAssinatura: String = "X-Normetra-Assinatura",
)
