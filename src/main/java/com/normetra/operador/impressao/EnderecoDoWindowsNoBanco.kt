package com.normetra.operador.impressao

import com.powersync.PowerSyncDatabase
import com.powersync.db.getString

private const val COLUNA = "endereco_rede_local"
/**
 * A NULL column returns no row, so ler gives null just as for an unknown id.
 */
private const val SQL_DO_ENDERECO =
    "SELECT $COLUNA FROM dispositivos WHERE id = ? AND $COLUNA IS NOT NULL"
/**
 * "IS NOT ?" is also true when only one side is NULL. An unchanged value, including NULL to NULL,
 * matches no row, so nothing is written.
 */
private const val SQL_DE_GRAVAR =
    "UPDATE dispositivos SET $COLUNA = ? WHERE id = ? AND $COLUNA IS NOT ?"

/**
 * Lê e grava o endereço de rede local do Windows na tabela `dispositivos`.
 */
class EnderecoDoWindowsNoBanco(private val banco: PowerSyncDatabase) {

    /**
     * Endereço atualmente guardado, se houver.
     */
    suspend fun ler(windowsId: String): String? = banco.getOptional(
        sql = SQL_DO_ENDERECO,
        parameters = listOf(windowsId),
    ) { it.getString(COLUNA) }

    /**
     * Atualiza o endereço do Windows. Se `endereco` for null, vira `NULL` no banco.
     * Só altera a linha quando o valor muda (IS NOT compara corretamente
     * inclusive com NULL).
     */
    suspend fun gravar(windowsId: String, endereco: String?) {
        // endereco appears twice because the SQL has two placeholders for it: the new value and
        // the comparison. The order must follow the placeholders.
        banco.execute(
            sql = SQL_DE_GRAVAR,
            parameters = listOf(endereco, windowsId, endereco),
        )
    }
}
