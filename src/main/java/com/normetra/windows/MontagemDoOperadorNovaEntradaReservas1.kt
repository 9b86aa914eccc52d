/*
 * Presents the training-mode check as a no-argument Boolean function, asking the mode again on
 * each call.
 */
package com.normetra.windows

import com.normetra.operador.treinamento.ModoTreinamento

internal class MontagemDoOperadorNovaEntradaReservas1(
    private val modo: ModoTreinamento,
) : () -> Boolean {
    override fun invoke(): Boolean = modo.ligado()
}
