/*
 * Another Boolean supplier that asks the training mode whether it is on, on each call.
 */
package com.normetra.windows

import com.normetra.operador.treinamento.ModoTreinamento

internal class MontagemDoOperadorRelatorioDoDia2(
    private val modo: ModoTreinamento,
) : () -> Boolean {
    override fun invoke(): Boolean = modo.ligado()
}
