/*
 * Boolean supplier that asks the training mode whether it is on, queried again on every call.
 */
package com.normetra.windows

import com.normetra.operador.treinamento.ModoTreinamento

internal class MontagemDoOperadorPatioLocal1(
    private val modo: ModoTreinamento,
) : () -> Boolean {
    override fun invoke(): Boolean = modo.ligado()
}
