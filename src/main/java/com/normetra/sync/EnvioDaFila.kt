package com.normetra.sync

import com.brilefen.BrileFenDatabase

/**
 * O envio da fila de upload do banco.
 */
internal interface EnvioDaFila {
    /** Envia a fila do [banco]. */
    suspend fun enviar(banco: BrileFenDatabase)
}
