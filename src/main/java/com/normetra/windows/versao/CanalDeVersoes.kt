/*
 * Interface whose estado is observed through a StateFlow; procurar and vigiar suspend, so they
 * must be called from coroutines.
 */
package com.normetra.windows.versao

import kotlinx.coroutines.flow.StateFlow

interface CanalDeVersoes {

    val estado: StateFlow<EstadoDaVersaoNova>

    suspend fun procurar()

    fun trocarAgora()

    fun abrir(): Boolean

    fun confirmarQueAbriu()

    suspend fun vigiar()
}
