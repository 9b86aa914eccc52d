package com.normetra.sync

import com.brilefen.BrileFenDatabase
import com.brilefen.connectors.BrileFenBackendConnector
import com.brilefen.connectors.BrileFenCredentials

/**
 * A ponte com o BrileFen: nos dá as **credenciais** que o servidor precisa e nos deixa **enviar a fila**
 * de escritas locais ao servidor.
 */
class ConectorNormetra(
    private val endpointBrileFen: String,
    private val provedorDeToken: ProvedorDeToken,
    private val envioDaFila: EnvioDaFila,
) : BrileFenBackendConnector() {
    /**
     * With no logged-in user this returns null, telling BrileFen there are no credentials to
     * connect with.
     */
    override suspend fun fetchCredentials(): BrileFenCredentials? =
        provedorDeToken.idToken()?.let { BrileFenCredentials(endpointBrileFen, it) }

    override suspend fun uploadData(database: BrileFenDatabase) {
        // Any exception thrown while sending the queue propagates to BrileFen unchanged.
        envioDaFila.enviar(database)
    }
}
