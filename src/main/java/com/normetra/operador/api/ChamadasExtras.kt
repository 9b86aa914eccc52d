package com.normetra.operador.api

import com.normetra.sync.RespostaDaApi

/** Chamadas avulsas à API. */
interface ChamadasExtras {
    /** GET com parâmetros de consulta. */
    suspend fun getComConsulta(
        caminho: List<String>,
        consulta: Map<String, String>,
    ): RespostaDaApi

    /** Envia um corpo binário para a URL e devolve o status da resposta. */
    suspend fun enviarArquivo(
        url: String,
        corpo: ByteArray,
        tipo: String,
    ): Int
}
