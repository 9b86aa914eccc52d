package com.normetra.operador.vistoria

/**
 * Uma falha no envio: [mensagem] é o texto da falha e [motivo] diz de que tipo ela é, [MotivoDaFalha.TEMPORARIA]
 * quando nada mais é dito.
 */
internal class FalhaNoEnvio(
    val mensagem: String,
    val motivo: MotivoDaFalha = MotivoDaFalha.TEMPORARIA,
) : Exception(mensagem)
