package com.normetra.operador.impressao

import com.normetra.operador.impressao.redelocal.AssinaturaDoAparelho
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import com.normetra.sync.TipoDeDispositivo

/**
 * Os aparelhos da unidade deste operador, conhecidos pela sincronização.
 *
 * @param banco o banco da sincronização.
 * @param unidadeId a unidade do operador logado.
 */
class AparelhosDaUnidade(
    private val banco: PowerSyncDatabase,
    private val unidadeId: String,
) {
    /**
     * Os computadores ativos e não bloqueados da unidade que têm impressora, o padrão primeiro.
     */
    val computadoresComImpressora: Flow<List<ComputadorComImpressora>> =
        banco
            .watch(SQL_DOS_COMPUTADORES, parameters = listOf(unidadeId)) { cursor ->
                ComputadorComImpressora(
                    id = cursor.getString("id"),
                    nome = cursor.getString("nome"),
                    impressora = cursor.getString("impressora").trim(),
                    padrao = cursor.getLong("padrao") == VERDADEIRO,
                )
            }

    /** Os nomes dos aparelhos da unidade, por id. */
    val nomes: Flow<Map<String, String>> =
        banco
            .watch(SQL_DOS_NOMES, parameters = listOf(unidadeId)) { it.getString("id") to it.getString("nome") }
            .map { linhas -> linhas.toMap() }

    /** A chave pública do celular, ou null.*/
    suspend fun chaveDoCelular(aparelhoId: String): ByteArray? = chave(SQL_DA_CHAVE_DO_CELULAR, aparelhoId)

    /** A chave pública do computador, ou null.*/
    suspend fun chaveDoComputador(computadorId: String): ByteArray? = chave(SQL_DA_CHAVE_DO_COMPUTADOR, computadorId)

    /**
     * Both key lookups share this. Their queries differ only in the device types they accept, so a
     * phone id never yields a computer key, and a computer id never yields a phone key. Devices
     * outside this unit, inactive or blocked, give no row.
     */
    private suspend fun chave(
        sql: String,
        id: String,
    ): ByteArray? =
        AssinaturaDoAparelho.chavePublica(
            banco.getOptional(sql, parameters = listOf(id, unidadeId)) { it.getString("chave_publica") },
        )
}

/** Os booleanos do banco chegam como Long. */
private const val VERDADEIRO = 1L
private val TIPOS_DOS_CELULARES = listOf(TipoDeDispositivo.CELULAR, TipoDeDispositivo.TABLET, TipoDeDispositivo.POS)
private val TIPO_DO_COMPUTADOR = listOf(TipoDeDispositivo.PC)
/**
 * A null bloqueado counts as not blocked.
 */
private const val CONFIAVEL = "unidade_id = ? AND ativo = 1 AND coalesce(bloqueado, 0) = 0"

/**
 * The type values are written into the SQL as quoted literals, not bound as parameters.
 */
private fun emSql(tipos: List<TipoDeDispositivo>): String = tipos.joinToString(", ") { "'${it.valor}'" }

private fun sqlDaChave(tipos: List<TipoDeDispositivo>): String =
    "SELECT chave_publica FROM dispositivos WHERE id = ? AND $CONFIAVEL AND chave_publica IS NOT NULL AND tipo IN (${emSql(tipos)})"

internal val SQL_DA_CHAVE_DO_CELULAR = sqlDaChave(TIPOS_DOS_CELULARES)
internal val SQL_DA_CHAVE_DO_COMPUTADOR = sqlDaChave(TIPO_DO_COMPUTADOR)

/**
 * Rows with a blank impressora are dropped. The default computer comes first, then the most
 * recently updated, with id breaking ties.
 */
internal val SQL_DOS_COMPUTADORES =
    "\n    SELECT id, coalesce(nome, '') AS nome, impressora, coalesce(imprime_tickets_dos_celulares, 0) AS padrao FROM dispositivos\n    WHERE $CONFIAVEL AND tipo IN (${emSql(TIPO_DO_COMPUTADOR)}) AND trim(coalesce(impressora, '')) <> ''\n    ORDER BY padrao DESC, updated_at DESC, id\n"

internal const val SQL_DOS_NOMES = "SELECT id, nome FROM dispositivos WHERE unidade_id = ? AND trim(coalesce(nome, '')) <> ''"
