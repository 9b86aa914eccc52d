package com.normetra.windows

import com.normetra.operador.aparelho.IdentidadeDoAparelho

/** A semente da identidade do aparelho. */
internal class SementeDoAparelho(private val identidade: IdentidadeDoAparelho) : () -> ByteArray {
    /**
     * Each call asks the identity again, and the seed is not kept here.
     */
    override fun invoke(): ByteArray = identidade.semente()
}
