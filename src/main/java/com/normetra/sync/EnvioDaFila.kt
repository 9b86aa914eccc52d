package com.normetra.sync

import com.powersync.PowerSyncDatabase

/**
 * O envio da fila de upload do banco.
 */
interface EnvioDaFila {
    /** Envia a fila do [banco]. */
    suspend fun enviar(banco: PowerSyncDatabase)
}
