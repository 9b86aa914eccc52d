package com.normetra.operador.impressao.redelocal

import com.normetra.operador.impressao.MotivoDaRecusa

private const val GET = "GET"
private const val POST = "POST"
private const val OK = 200
private const val PEDIDO_INVALIDO = 400
private const val NAO_AUTORIZADO = 401
private const val NAO_ENCONTRADO = 404

private fun erro(status: Int, motivo: String): RespostaDaRedeLocal =
    RespostaDaRedeLocal(status, """{"erro":"$motivo"}""")

/**
 * Only PEDIDO_INVALIDO answers 400. Every other refusal reason, including any new one, answers
 * 401.
 */
private fun erro(motivo: MotivoDaRecusa): RespostaDaRedeLocal = erro(
    status = if (motivo == MotivoDaRecusa.PEDIDO_INVALIDO) PEDIDO_INVALIDO else NAO_AUTORIZADO,
    motivo = motivo.valor,
)
