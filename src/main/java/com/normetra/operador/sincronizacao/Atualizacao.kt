package com.normetra.operador.sincronizacao

import com.powersync.PowerSyncDatabase
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val LIMITE_DA_SINCRONIZACAO: Duration = 15.toDuration(DurationUnit.SECONDS)
val TEMPO_DO_AVISO_DE_ATUALIZADO: Duration = 4.toDuration(DurationUnit.SECONDS)
val TEMPO_DO_AVISO_DE_FALHA: Duration = 8.toDuration(DurationUnit.SECONDS)

/**
 * Every failure message tells the operator that local data stays usable.
 */
const val FALHA_SEM_CONEXAO = "Sem conexão. Os dados locais continuam disponíveis."
const val FALHA_NO_SERVIDOR = "O servidor não respondeu. Os dados locais continuam disponíveis."
const val FALHA_NA_SINCRONIZACAO = "A sincronização não terminou. Os dados locais continuam disponíveis."

/**
 * Códigos HTTP que indicam falta de acesso.
 */
internal val STATUS_SEM_ACESSO = setOf(401, 403)

/**
 * Emits one ProgressoDoSync for each currentStatus emission, keeping only the connection and
 * transfer flags and the last sync time.
 */
fun PowerSyncDatabase.progressoDoSync(): Flow<ProgressoDoSync> = currentStatus
    .asFlow()
    .map { status ->
        ProgressoDoSync(
            conectado = status.connected,
            conectando = status.connecting,
            baixando = status.downloading,
            enviando = status.uploading,
            ultimoSync = status.lastSyncedAt,
        )
    }
