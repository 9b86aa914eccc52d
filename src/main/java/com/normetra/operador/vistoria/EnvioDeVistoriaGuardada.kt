package com.normetra.operador.vistoria

/** Envia um envio guardado na fila, achado pela sua chave. */
interface EnvioDeVistoriaGuardada {
    /**
     * The result is nullable, so callers must handle null.
     */
    suspend fun enviar(chave: String): ResultadoDoTrabalho?
}
