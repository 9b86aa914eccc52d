/*
 * Declares the three status changes of a stay, each taking the stay id, a reason and the moment of
 * the change.
 */
package com.normetra.operador.estadia

import kotlin.time.Instant

/** As mudanças de estado da estadia. */
interface MudancasDaEstadia {
    suspend fun cancelar(estadiaId: String, motivo: String, agora: Instant): ResultadoDaMudanca
    suspend fun reabrir(estadiaId: String, motivo: String, agora: Instant): ResultadoDaMudanca
    suspend fun marcarEvasao(estadiaId: String, motivo: String, agora: Instant): ResultadoDaMudanca
}
