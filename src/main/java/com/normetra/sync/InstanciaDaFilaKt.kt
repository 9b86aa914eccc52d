/*
 * Holds the table name and SQL that InstanciaDaFila reads and writes and that LimpezaDaSaida
 * clears.
 */
@file:JvmName("InstanciaDaFilaKt")

package com.normetra.sync

internal const val TABELA_DA_INSTANCIA = "instancia_da_fila"

internal const val SQL_DA_INSTANCIA = "SELECT id FROM instancia_da_fila LIMIT 1"

internal const val SQL_NOVA_INSTANCIA =
    "INSERT INTO $TABELA_DA_INSTANCIA (id, criada_em) VALUES (?, ?)"
