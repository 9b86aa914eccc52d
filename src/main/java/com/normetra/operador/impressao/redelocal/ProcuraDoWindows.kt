package com.normetra.operador.impressao.redelocal

import kotlin.time.Duration

/**
 * Procura na rede local os endereços do Windows com o id dado, dentro do prazo.
 */
interface ProcuraDoWindows {
    /**
     * Callers must handle a null result separately from an empty list.
     */
    suspend fun procurar(windowsId: String, prazo: Duration): List<EnderecoNaRede>?
}
