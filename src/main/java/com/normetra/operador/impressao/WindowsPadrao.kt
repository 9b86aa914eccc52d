package com.normetra.operador.impressao

import com.powersync.PowerSyncDatabase
import com.powersync.db.getLongOptional
import com.powersync.db.getString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// A coluna e inteira no SQLite: aqui so se le e grava 1/0 em Long.
private const val VERDADEIRO = 1L

/**
 * Unmarking writes 0, not NULL; marcado reads both as false.
 */
private const val FALSO = 0L

/**
 * No unit or ativo filter here, so an inactive device can still read as marked while daUnidade
 * ignores it.
 */
private const val SQL_DA_MARCA =
    """SELECT imprime_tickets_dos_celulares FROM dispositivos WHERE id = ?"""

private const val SQL_DE_MARCAR =
    """UPDATE dispositivos SET imprime_tickets_dos_celulares = ? WHERE id = ?"""

/**
 * O nome do Windows marcado padrao. Qualquer linha ativa marcada da unidade conta,
 * nao so dispositivo_tipo='windows'. `LIMIT 1` fica com a mais recente quando
 * houver 2+ marcados.
 */
private const val SQL_DO_PADRAO =
    """
    SELECT nome FROM dispositivos WHERE unidade_id = ? AND imprime_tickets_dos_celulares = 1 AND ativo = 1
    ORDER BY updated_at DESC LIMIT 1
"""

/**
 * A marca "este Windows imprime os tickets que os celulares solicitam"
 * (`dispositivos.imprime_tickets_dos_celulares`).
 *
 * Grava so no SQLite local do PowerSync, igual qualquer outro campo.
 */
class WindowsPadrao(private val banco: PowerSyncDatabase, private val windowsId: String) {

    /**
     * Se ESTE Windows e o padrao da unidade. Parser manual do Long (1/0/NULL)
     * e nao `Boolean`: NULL ou linha ausente caem em `false` sem excecao.
     */
    val marcado: Flow<Boolean> = banco.watch(
        sql = SQL_DA_MARCA,
        parameters = listOf(windowsId),
        mapper = { it.getLongOptional("imprime_tickets_dos_celulares") == VERDADEIRO }
    ).map { it.firstOrNull() ?: false }

    /** Grava a marca como 1/0. */
    suspend fun marcar(imprime: Boolean) {
        // Only this device's row changes, and other devices of the unit keep their mark, so
        // several can be marked at once. An id with no row updates nothing and raises no error.
        banco.execute(
            sql = SQL_DE_MARCAR,
            parameters = listOf(if (imprime) VERDADEIRO else FALSO, windowsId)
        )
    }

    companion object {
        /**
         * O NOME do Windows marcado padrao da unidade (`dispositivos.
         * imprime_tickets_dos_celulares = 1`), reativo. `null` enquanto ninguem
         * marca um padrao.
         */
        fun daUnidade(banco: PowerSyncDatabase, unidadeId: String): Flow<String?> {
            // Yields null when no active row of the unit is marked.
            return banco.watch(
                sql = SQL_DO_PADRAO,
                parameters = listOf(unidadeId),
                mapper = { it.getString("nome") }
            ).map { it.firstOrNull() }
        }
    }
}
