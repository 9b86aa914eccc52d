package com.normetra.operador.impressao

import kotlinx.coroutines.CoroutineExceptionHandler

/** Onde a fila de impressão registra seus eventos. */
interface RegistroDaFila {
    /**
     * tratadorDeErros also sends uncaught coroutine errors here, wrapped as EventoDaFila.Erro.
     */
    fun registrar(evento: EventoDaFila)
}

/** Registra como evento da fila todo erro não tratado das corrotinas. */
fun RegistroDaFila.tratadorDeErros(): CoroutineExceptionHandler =
    CoroutineExceptionHandler { _, erro -> registrar(EventoDaFila.Erro(null, erro)) }
