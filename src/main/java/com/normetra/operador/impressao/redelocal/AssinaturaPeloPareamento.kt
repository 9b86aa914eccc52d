/*
 * Signs and checks request bodies with one shared pairing key, handing each call to
 * AssinaturaDaRedeLocal, so both sides need the same key.
 */
package com.normetra.operador.impressao.redelocal

/** A forma de assinar pela chave do pareamento. */
class AssinaturaPeloPareamento(
    private val chave: ByteArray,
) : FormaDaAssinatura {
    override val cabecalho: String = AssinaturaDaRedeLocal.CABECALHO

    override fun assinar(corpo: String): String = AssinaturaDaRedeLocal.assinar(chave, corpo)

    /**
     * A null signature is rejected before any HMAC is computed.
     */
    override fun confere(
        corpo: String,
        assinatura: String?,
    ): Boolean = AssinaturaDaRedeLocal.confere(chave, corpo, assinatura)
}
