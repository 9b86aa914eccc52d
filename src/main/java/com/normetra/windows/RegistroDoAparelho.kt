package com.normetra.windows

import com.normetra.sync.Dispositivo
import com.normetra.sync.RegistroDoDispositivo
import com.normetra.sync.ResultadoDoRegistro

/** Registra o dispositivo e devolve o resultado do registro. */
internal class RegistroDoAparelho(private val registro: RegistroDoDispositivo) : suspend (Dispositivo) -> ResultadoDoRegistro {
    /**
     * Delegates directly, so any exception from registrar reaches the caller unchanged.
     */
    override suspend fun invoke(dispositivo: Dispositivo): ResultadoDoRegistro = registro.registrar(dispositivo)
}
