package com.normetra.operador.impressao.redelocal

/**
 * Pra quem vai a impressão na rede local: qual Windows, e a forma da
 * assinatura.
 */
class DestinoDaRedeLocal(
    val windowsId: String,
    val assinatura: FormaDaAssinatura,
)
