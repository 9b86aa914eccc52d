/*
 * Watches one user's name and email in the local PowerSync database as a Flow.
 */
package com.normetra.operador.inicio

import com.powersync.PowerSyncDatabase
import com.powersync.db.getStringOptional
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Dados locais do operador, lidos do banco PowerSync. */
class InicioLocal(private val banco: PowerSyncDatabase) {
    /**
     * Keeps only the first mapped row, so an unknown id emits null.
     */
    fun operador(usuarioId: String): Flow<OperadorLocal?> = banco.watch(
        SQL_DO_OPERADOR, listOf<Any>(usuarioId),
    ) { cursor ->
        OperadorLocal(cursor.getStringOptional("nome"), cursor.getStringOptional("email"))
    }.map { it.firstOrNull() }

    private companion object {
        /**
         * The LEFT JOIN keeps users without a linked pessoas row, which yields a null nome.
         */
        const val SQL_DO_OPERADOR =
            "SELECT p.nome, u.email FROM usuarios u " +
                "LEFT JOIN pessoas p ON p.id = u.pessoa_id WHERE u.id = ?"
    }
}
