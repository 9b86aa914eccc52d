/*
 * Wraps reservation recognition as a suspending one-argument function, adding the unit's id so
 * callers pass only the string. The id is read on every call, not at construction.
 */
package com.normetra.windows

import com.normetra.operador.reserva.ReservaNaEntrada
import com.normetra.operador.reserva.ReservasLocais
import com.normetra.operador.sincronizacao.Unidade

internal class MontagemDoOperadorNovaEntrada2(
    private val reservas: ReservasLocais,
    private val unidade: Unidade,
) : suspend (String) -> ReservaNaEntrada? {
    override suspend fun invoke(p1: String): ReservaNaEntrada? =
        reservas.reconhecer(p1, unidade.id)
}
