/*
 * Hands a device id to AparelhosDaUnidade and returns that phone's key, which may be null.
 */
package com.normetra.windows

import com.normetra.operador.impressao.AparelhosDaUnidade

internal class ChaveDoCelularDoAtendimento(private val aparelhos: AparelhosDaUnidade) : suspend (String) -> ByteArray? {
    override suspend fun invoke(aparelhoId: String): ByteArray? = aparelhos.chaveDoCelular(aparelhoId)
}
