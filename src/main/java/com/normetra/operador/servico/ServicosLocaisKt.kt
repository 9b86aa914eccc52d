/*
 * Holds the SQL and row mappers shared by ServicosLocais and the servicosDaEstadia extension:
 * catalogado turns a servicos row into a catalog item, lancado turns a join row into a posted
 * service, and rotuloDaMedida labels units for display. Money columns are read as text through
 * lerDinheiro.
 */
@file:JvmName("ServicosLocaisKt")

package com.normetra.operador.servico

import com.normetra.calculo.lerDinheiro
import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getString
import com.powersync.db.getStringOptional

private val rotulosDaMedida = mapOf("un" to "un", "kwh" to "kWh", "min" to "min")

internal const val SOLICITADO = "solicitado"

internal const val SQL_DA_ESTADIA = "SELECT status, treinamento FROM estadias WHERE id = ? AND unidade_id = ?"

/**
 * Matches the service only if it is active, not deleted, and belongs to this unit or to the whole
 * tenant, so lancar refuses any service the catalog would hide.
 */
internal const val SQL_DO_SERVICO =
    "\n    SELECT id, nome, unidade_medida, preco FROM servicos\n" +
        "    WHERE id = ? AND (unidade_id = ? OR unidade_id IS NULL) " +
        "AND ativo = 1 AND deleted_at IS NULL\n"

// O catálogo que aparece: todos os serviços ativos da unidade e do tenant.
internal const val SQL_DO_CATALOGO =
    "\n    SELECT id, nome, unidade_medida, preco FROM servicos\n" +
        "    WHERE (unidade_id = ? OR unidade_id IS NULL) " +
        "AND ativo = 1 AND deleted_at IS NULL\n" +
        "    ORDER BY nome, id\n"

/**
 * The LEFT JOIN keeps postings whose service row is absent, which gives a null nome and
 * unidade_medida; a null status counts as solicitado, so only cancelado rows are dropped.
 */
internal const val SQL_DOS_LANCADOS =
    "\n    SELECT es.id, es.servico_id, s.nome, s.unidade_medida, " +
        "es.quantidade, es.valor_unitario, es.valor_total\n" +
        "    FROM estadia_servicos es LEFT JOIN servicos s ON s.id = es.servico_id\n" +
        "    WHERE es.estadia_id = ? AND coalesce(es.status, 'solicitado') <> 'cancelado'\n" +
        "    ORDER BY es.solicitado_em, es.id\n"

/**
 * Unknown codes pass through unchanged: "kwh" becomes "kWh", while "h" stays "h".
 */
internal fun rotuloDaMedida(medida: String): String = rotulosDaMedida[medida] ?: medida

internal fun catalogado(linha: SqlCursor) = ServicoDoCatalogo(
    linha.getString("id"),
    linha.getString("nome"),
    linha.getString("unidade_medida"),
    lerDinheiro(linha.getString("preco")),
)

internal fun lancado(linha: SqlCursor) = ServicoLancado(
    linha.getString("id"),
    linha.getString("servico_id"),
    linha.getStringOptional("nome"),
    linha.getStringOptional("unidade_medida"),
    linha.getString("quantidade"),
    lerDinheiro(linha.getString("valor_unitario")),
    lerDinheiro(linha.getString("valor_total")),
)

/** Os lançamentos ATIVOS da estadia — a mesma conta que [ServicosLocais.daEstadia]. */
suspend fun PowerSyncDatabase.servicosDaEstadia(estadiaId: String): List<ServicoLancado> =
    getAll(SQL_DOS_LANCADOS, listOf(estadiaId), ::lancado)
