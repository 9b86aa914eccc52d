package com.normetra.operador.estadia

import com.normetra.dados.StatusDaEstadia

/**
 * FILTRO appears twice in SQL, so its parameters are bound twice, in order: with N statuses, 2 ×
 * (1 + N) values.
 */
private val FILTRO =
    "unidade_id = ? AND status IN (${NO_PATIO.joinToString { "?" }}) AND treinamento = 0 AND placa_normalizada IS NOT NULL"

/** As entradas cuja placa aparece mais de uma vez no pátio. */
internal val SQL = """
    SELECT id, placa, placa_normalizada, numero_ticket, entrada_em FROM estadias
    WHERE $FILTRO AND placa_normalizada IN (SELECT placa_normalizada FROM estadias WHERE $FILTRO GROUP BY placa_normalizada HAVING count(*) > 1)
    ORDER BY placa_normalizada, entrada_em, id
"""
