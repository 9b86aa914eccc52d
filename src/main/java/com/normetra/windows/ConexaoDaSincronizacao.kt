/*
 * Wraps MontagemDoOperador's conectarSync as a parameterless suspend function.
 */
package com.normetra.windows

private class ConexaoDaSincronizacao(private val origem: MontagemDoOperador) : suspend () -> Unit {

    override suspend fun invoke() = origem.conectarSync()
}
