package com.normetra.sync

import com.powersync.PowerSyncDatabase
import com.powersync.connectors.PowerSyncBackendConnector
import com.powersync.connectors.PowerSyncCredentials

/**
 * A ponte com o PowerSync: nos dá as **credenciais** que o servidor precisa e nos deixa **enviar a fila**
 * de escritas locais ao servidor.
 */
class ConectorNormetra(
    private val endpointPowerSync: String,
    private val provedorDeToken: ProvedorDeToken,
    private val envioDaFila: EnvioDaFila,
) : PowerSyncBackendConnector() {
    /**
     * With no logged-in user this returns null, telling PowerSync there are no credentials to
     * connect with.
     */
    override suspend fun fetchCredentials(): PowerSyncCredentials? =
        provedorDeToken.idToken()?.let { PowerSyncCredentials(endpointPowerSync, it) }

    override suspend fun uploadData(database: PowerSyncDatabase) {
        // Any exception thrown while sending the queue propagates to PowerSync unchanged.
        envioDaFila.enviar(database)
    }
}
