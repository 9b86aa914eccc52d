package com.normetra.sync

import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Lê a fila de envio do próprio PowerSync (`ps_crud`), onde ficam as
 * alterações que ainda não chegaram ao servidor.
 */
class FilaDeEnvio(private val banco: PowerSyncDatabase) {

    /** Quantidade de operações na fila, atualizada a cada mudança. */
    fun pendentes(): Flow<Int> = banco
        .watch("SELECT count(*) AS pendentes FROM ps_crud") { it.getLong("pendentes").toInt() }
        .map { linhas -> linhas.single() }

    /**
     * Mesma fila, só que recortada: o total de alterações e, delas, as que são
     * inclusões (`PUT`) em `pagamentos`.
     */
    fun resumo(): Flow<PendentesDaFila> = banco
        .watch(
            """
            SELECT
              (SELECT count(*) FROM ps_crud) AS operacoes,
              (SELECT count(*)
                 FROM ps_crud
                WHERE json_extract(data, '$.type') = 'pagamentos'
                  AND json_extract(data, '$.op') = 'PUT') AS pagamentos
            """.trimIndent(),
        ) {
            // Both counts come from scalar subqueries, so the query always returns exactly one row
            // and `single()` holds. `pagamentos` counts a subset of the same table, so it never
            // exceeds `operacoes`.
            PendentesDaFila(
                operacoes = it.getLong("operacoes").toInt(),
                pagamentos = it.getLong("pagamentos").toInt(),
            )
        }
        .map { linhas -> linhas.single() }

    /**
     * Fica observando a fila e guarda as contagens a cada mudança. Um erro na
     * leitura encerra a observação em silêncio.
     */
    suspend fun guardarContagens(guarda: ContagemGuardadaDaFila) {
        // `catch` only covers errors from the query flow. An exception thrown by `guarda.gravar`
        // still propagates to the caller. This call suspends until the flow ends or the coroutine
        // is cancelled.
        resumo()
            .catch { }
            .collect { guarda.gravar(it) }
    }
}
