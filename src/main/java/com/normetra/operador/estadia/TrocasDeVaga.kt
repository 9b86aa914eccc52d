package com.normetra.operador.estadia

import kotlin.time.Instant

/**
 * Ponta de gravação da troca de vaga.
 *
 * [trocar] é **suspenso** e pode estourar [com.powersync.PowerSyncException].
 */
interface TrocasDeVaga {

    /**
     * Expected refusals return a ResultadoDaTroca. Storage failures throw instead.
     */
    suspend fun trocar(estadiaId: String, vagaId: String, agora: Instant): ResultadoDaTroca
}
