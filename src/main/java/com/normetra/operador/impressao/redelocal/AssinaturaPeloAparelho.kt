package com.normetra.operador.impressao.redelocal

/**
 * A forma de assinar pela semente deste aparelho, conferindo com a chave pública do outro.
 */
class AssinaturaPeloAparelho(
    private val semente: ByteArray,
    private val chavePublicaDoOutro: ByteArray,
) : FormaDaAssinatura {
    override val cabecalho: String = AssinaturaDoAparelho.CABECALHO

    /**
     * Signs with this device's own seed but checks with the other side's public key, never the
     * reverse.
     */
    override fun assinar(corpo: String): String = AssinaturaDoAparelho.assinar(semente, corpo)

    override fun confere(
        corpo: String,
        assinatura: String?,
    ): Boolean = AssinaturaDoAparelho.confere(chavePublicaDoOutro, corpo, assinatura)
}
