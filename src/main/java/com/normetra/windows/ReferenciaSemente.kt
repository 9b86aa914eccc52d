package com.normetra.windows

import com.normetra.operador.aparelho.IdentidadeDoAparelho

/** Referência para a semente do aparelho. */
class ReferenciaSemente(
    private val receiver: IdentidadeDoAparelho
) : () -> ByteArray {
    /**
     * No copy is made here, and each call asks semente() again.
     */
    override fun invoke(): ByteArray = receiver.semente()
}
