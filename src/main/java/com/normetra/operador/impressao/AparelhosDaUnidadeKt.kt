@file:JvmName("AparelhosDaUnidadeKt")

package com.normetra.operador.impressao

import com.normetra.sync.TipoDeDispositivo

/** Os booleanos do banco chegam como Long. */
internal const val VERDADEIRO = 1L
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
    "SELECT chave_publica FROM dispositivos WHERE id = ? AND unidade_id = ? AND $CONFIAVEL AND chave_publica IS NOT NULL AND tipo IN (${emSql(tipos)})"

internal val SQL_DA_CHAVE_DO_CELULAR = sqlDaChave(TIPOS_DOS_CELULARES)
internal val SQL_DA_CHAVE_DO_COMPUTADOR = sqlDaChave(TIPO_DO_COMPUTADOR)

/**
 * Rows with a blank impressora are dropped. The default computer comes first, then the most
 * recently updated, with id breaking ties.
 */
internal val SQL_DOS_COMPUTADORES =
    "\n    SELECT id, coalesce(nome, '') AS nome, impressora, coalesce(imprime_tickets_dos_celulares, 0) AS padrao FROM dispositivos\n    WHERE unidade_id = ? AND $CONFIAVEL AND tipo IN (${emSql(TIPO_DO_COMPUTADOR)}) AND trim(coalesce(impressora, '')) <> ''\n    ORDER BY padrao DESC, updated_at DESC, id\n"

internal const val SQL_DOS_NOMES = "SELECT id, nome FROM dispositivos WHERE unidade_id = ? AND trim(coalesce(nome, '')) <> ''"
