package com.normetra.sync

import com.powersync.PowerSyncDatabase
import com.powersync.sync.SyncStatusData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** A tabela dos pagamentos, como aparece no `type` das operações da fila `ps_crud`. */
internal const val TABELA_DOS_PAGAMENTOS = "pagamentos"

/**
 * Contagens da fila do PowerSync: todas as operações, e só as gravações na tabela dos pagamentos.
 */
private const val OP_PUT = "PUT" // operação de gravação na fila
/**
 * Counts every queued operation, whatever the table or kind, so it is never smaller than the
 * payment count below.
 */
internal const val SQL_DAS_OPERACOES = "SELECT count(*) FROM ps_crud"
/**
 * Only PUT operations on the payments table count, and other operations on payments are left out.
 * The type and op are read from the JSON in the data column.
 */
internal const val SQL_DOS_PAGAMENTOS =
    "SELECT count(*) FROM ps_crud " +
        "WHERE json_extract(data, '\$.type') = '$TABELA_DOS_PAGAMENTOS' " +
        "AND json_extract(data, '\$.op') = '$OP_PUT'"

/** As duas contagens numa leitura só. */
private val SQL_DOS_PENDENTES =
    "SELECT " +
        "(SELECT count(*) FROM ps_crud) AS operacoes, " +
        "(SELECT count(*) FROM ps_crud " +
        "WHERE json_extract(data, '\$.type') = '$TABELA_DOS_PAGAMENTOS' " +
        "AND json_extract(data, '\$.op') = '$OP_PUT') AS pagamentos"

/** O [SyncStatusData] do PowerSync, dito no vocabulário que o [EstadoDaConexao] entende. */
internal fun SyncStatusData.situacao(): SituacaoDoSync =
    SituacaoDoSync(
        conectado = connected,
        enviando = uploading,
        recebendo = downloading,
    )

/** A situação do sync acompanhando o banco. Sem tipo do PowerSync do lado de cá. */
fun PowerSyncDatabase.situacaoDoSync(): Flow<SituacaoDoSync> = currentStatus.asFlow().map { it.situacao() }
