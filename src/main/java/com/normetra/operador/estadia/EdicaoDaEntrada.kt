/*
 * Holds the SQL and row mapping for editing a stay's entry: two SELECTs load one stay by id with
 * its vehicle columns, an UPDATE stores the entry edit count, and an INSERT adds a new vehicle.
 */
package com.normetra.operador.estadia

import com.normetra.dados.StatusDaEstadia
import com.normetra.operador.entrada.VeiculoConhecido
import com.powersync.db.SqlCursor
import com.powersync.db.getStringOptional

const val MAXIMO_DE_EDICOES_DA_ENTRADA = 2

internal val NO_PATIO = StatusDaEstadia.NO_PATIO.map { it.valor }

/**
 * coalesce makes a null edicoes_entrada read as edicoes = 0.
 */
private const val CAMPOS_DA_ESTADIA =
    "e.placa, e.status, coalesce(e.edicoes_entrada, 0) AS edicoes, " +
        "v.id AS veiculo_id, v.marca, v.modelo, v.cor, v.categoria_veiculo_id"

/**
 * Takes one parameter, the stay id. The LEFT JOIN still returns the stay when it has no vehicle,
 * with null vehicle columns.
 */
private const val DA_ESTADIA = "FROM estadias e LEFT JOIN veiculos v ON v.id = e.veiculo_id WHERE e.id = ?"

private const val SQL_DA_TELA =
    "SELECT e.id, e.numero_ticket, e.placa, e.status, " +
        "coalesce(e.edicoes_entrada, 0) AS edicoes, " +
        "v.id AS veiculo_id, v.marca, v.modelo, v.cor, v.categoria_veiculo_id $DA_ESTADIA"

private const val SQL_DA_EDICAO =
    "SELECT $CAMPOS_DA_ESTADIA $DA_ESTADIA"

/**
 * Parameters in order: the new count, then the stay id.
 */
private const val SQL_DA_CONTAGEM = "UPDATE estadias SET edicoes_entrada = ? WHERE id = ?"

private const val SQL_DO_VEICULO_NOVO =
    "INSERT INTO veiculos (id, placa, placa_normalizada, marca, modelo, cor, categoria_veiculo_id) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?)"

/**
 * Reads the vehicle columns with optional getters, since they can be null when the join found no
 * vehicle.
 */
internal fun SqlCursor.veiculo(): VeiculoConhecido = VeiculoConhecido(
    marca = getStringOptional("marca"),
    modelo = getStringOptional("modelo"),
    cor = getStringOptional("cor"),
    categoriaVeiculoId = getStringOptional("categoria_veiculo_id"),
)
