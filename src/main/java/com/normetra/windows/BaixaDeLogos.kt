/*
 * Adapts BaixaDoLogo into a suspend function from an address string to the logo bytes, or null.
 */
package com.normetra.windows

import com.normetra.operador.marca.BaixaDoLogo

private class BaixaDeLogos(private val origem: BaixaDoLogo) : suspend (String) -> ByteArray? {

    override suspend fun invoke(endereco: String): ByteArray? = origem.baixar(endereco)
}
