package com.normetra.operador.impressao.redelocal

import com.normetra.cripto.Cripto
import kotlin.io.encoding.Base64

/**
 * A assinatura HMAC-SHA256 dos pedidos na rede local, com a chave do pareamento.
 */
object AssinaturaDaRedeLocal {
    /** O cabeçalho em que o pedido carrega a assinatura. */
    const val CABECALHO: String = "X-Normetra-Assinatura"

    /** O cabeçalho que identifica o celular. */
    const val CABECALHO_DO_CELULAR: String = "X-Normetra-Celular"

    /** A assinatura de [corpo] com a [chave], em Base64. */
    fun assinar(
        chave: ByteArray,
        corpo: String,
    ): String = Base64.encode(Cripto.hmacSha256(chave, corpo.encodeToByteArray()))

    /** Se [assinatura] é a de [corpo] com a [chave], comparada em tempo constante. */
    fun confere(
        chave: ByteArray,
        corpo: String,
        assinatura: String?,
    ): Boolean = assinatura != null && Cripto.iguaisEmTempoConstante(assinar(chave, corpo).encodeToByteArray(), assinatura.encodeToByteArray())
}
