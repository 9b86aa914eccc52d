@file:JvmName("MudancaDaEstadiaKt")

package com.normetra.operador.estadia

import com.normetra.dados.StatusDaEstadia
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional

/** Status (valor gravado) a partir dos quais a estadia pode ser marcada como evadida. */
val PODE_EVADIR: List<String> = StatusDaEstadia.EM_ABERTO.map { it.valor }

/**
 * Only exactly 1 reads as true. Any other stored value, including 2, counts as not training.
 */
private const val VERDADEIRO = 1L

private const val SQL_DA_ESTADIA =
    """
    SELECT id, unidade_id, placa, numero_ticket, entrada_em, status, treinamento, duplicada_de FROM estadias WHERE id = ?
"""

/**
 * This query reads fewer columns than SQL_DA_ESTADIA, which returns the full row used to build
 * EstadiaParaMudar.
 */
private const val SQL_DA_ESTADIA_A_MUDAR = "SELECT unidade_id, status, placa, treinamento FROM estadias WHERE id = ?"

/**
 * Cancelling changes only the status. The exit columns keep whatever they held.
 */
private const val SQL_DO_CANCELAMENTO = "UPDATE estadias SET status = ? WHERE id = ?"

/**
 * Reopening clears the exit time and exit origin, so the stay no longer records an exit.
 */
private const val SQL_DA_REABERTURA = "UPDATE estadias SET status = ?, saida_em = NULL, origem_saida = NULL WHERE id = ?"

/**
 * Evasion writes the status, exit time and exit origin in one statement. ORIGEM_EVASAO is bound as
 * the origin.
 */
private const val SQL_DA_EVASAO = "UPDATE estadias SET status = ?, saida_em = ?, origem_saida = ? WHERE id = ?"

private const val ORIGEM_EVASAO = "evasao"

/** Monta a estadia a partir de uma linha de [SQL_DA_ESTADIA]; `treinamento` é gravado como 0/1. */
internal fun estadiaParaMudar(linha: SqlCursor): EstadiaParaMudar =
    EstadiaParaMudar(
        id = linha.getString("id"),
        unidadeId = linha.getString("unidade_id"),
        placa = linha.getStringOptional("placa"),
        numeroTicket = linha.getStringOptional("numero_ticket"),
        entradaEm = linha.getString("entrada_em"),
        status = linha.getString("status"),
        treinamento = linha.getLong("treinamento") == VERDADEIRO,
        duplicadaDe = linha.getStringOptional("duplicada_de"),
    )

/** Status (valor gravado) a partir dos quais a estadia pode ser cancelada. */
internal val PODE_CANCELAR: List<String> = StatusDaEstadia.NO_PATIO.map { it.valor }

/** Só uma estadia encerrada pode ser reaberta. */
internal val PODE_REABRIR: List<String> = listOf(StatusDaEstadia.ENCERRADA.valor)
