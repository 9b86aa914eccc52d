package com.normetra.windows

import com.normetra.operador.fila.FilaLocal

/**
 * Obtém a chave pública da fila local para a conferência do QR.
 */
internal class ConferenciaDoQRChavePublica(
    private val fila: FilaLocal,
) : suspend (String, String) -> String? {

    /**
     * Argument order matters: both are String, so swapping them still compiles.
     */
    override suspend fun invoke(chavePublica: String, descricao: String) =
        fila.chavePublica(chavePublica, descricao)
}
