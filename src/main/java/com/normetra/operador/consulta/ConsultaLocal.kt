/*
 * Reads one stay of the unit from the local PowerSync database by plate, ticket number or id,
 * among the yard statuses plus the closed one. Each query joins the spot code and vehicle data and
 * puts a stay that is not closed ahead of a closed one, then the latest entry. The entry-charge
 * check for monthly stays runs inside the same read transaction as the row.
 */
package com.normetra.operador.consulta

import com.normetra.dados.StatusDaEstadia
import com.normetra.dados.TipoDaEstadia
import com.normetra.operador.patio.STATUS_NO_PATIO
import com.normetra.operador.saida.temACobrancaDaEntrada
import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getString
import com.powersync.db.getStringOptional

/**
 * Also bound last in every query, as the value compared in the ORDER BY of ORDEM.
 */
internal val ENCERRADA = StatusDaEstadia.ENCERRADA.valor

/** Os status do pátio e a encerrada: dá para consultar o histórico. */
private val STATUS_DA_CONSULTA = STATUS_NO_PATIO + ENCERRADA

/**
 * One placeholder per status in STATUS_DA_CONSULTA, so parameters must go as: unit, the statuses,
 * the searched value, then ENCERRADA.
 */
private val SQL_DA_ESTADIA = """
    SELECT e.id, e.placa, e.numero_ticket, e.entrada_em, e.vaga_id, va.codigo AS vaga, ve.marca, ve.modelo, ve.cor, e.status, e.saida_em,
           e.tipo, e.contrato_id
    FROM estadias e
    LEFT JOIN vagas va ON va.id = e.vaga_id
    LEFT JOIN veiculos ve ON ve.id = e.veiculo_id
    WHERE e.unidade_id = ? AND e.status IN (${STATUS_DA_CONSULTA.joinToString { "?" }})
"""

/** A não encerrada primeiro, depois a entrada mais recente. */
private const val ORDEM = "ORDER BY e.status = ?, e.entrada_em DESC LIMIT 1"

/**
 * The plate is compared with placa_normalizada as given; nothing here normalizes it.
 */
private val SQL_POR_PLACA = "$SQL_DA_ESTADIA AND e.placa_normalizada = ? $ORDEM"

private val SQL_POR_TICKET = "$SQL_DA_ESTADIA AND e.numero_ticket = ? $ORDEM"

private val SQL_POR_ID = "$SQL_DA_ESTADIA AND e.id = ? $ORDEM"

/**
 * A busca no banco local: a estadia ativa do carro ou, na falta dela, a encerrada mais recente.
 * Para o mensalista, indica se há cobrança da entrada.
 */
class ConsultaLocal(
    private val banco: PowerSyncDatabase,
    private val unidadeId: String,
) : BuscaDaConsulta {

    override suspend fun porPlaca(placa: String) = buscar(SQL_POR_PLACA, placa)

    override suspend fun porTicket(ticket: String) = buscar(SQL_POR_TICKET, ticket)

    override suspend fun porId(estadiaId: String) = buscar(SQL_POR_ID, estadiaId)

    /**
     * With n statuses the list holds n + 3 values in placeholder order. e.status = ? gives 0 for a
     * stay that is not closed, so it sorts first. baixaNaEntrada stays false unless the stay is
     * monthly.
     */
    private suspend fun buscar(sql: String, valor: String): EstadiaConsultada? = banco.readTransaction { tx ->
        tx.getOptional(sql, listOf(unidadeId) + STATUS_DA_CONSULTA + valor + ENCERRADA, ::estadia)
            ?.let { estadia ->
                estadia.copy(baixaNaEntrada = estadia.mensalista && temACobrancaDaEntrada(tx, estadia.id))
            }
    }

    /**
     * id, entrada_em and status are read as required, the rest may be null; baixaNaEntrada keeps
     * its default here and is set in buscar.
     */
    private fun estadia(linha: SqlCursor) = EstadiaConsultada(
        id = linha.getString("id"),
        placa = linha.getStringOptional("placa"),
        numeroTicket = linha.getStringOptional("numero_ticket"),
        entradaEm = linha.getString("entrada_em"),
        vagaId = linha.getStringOptional("vaga_id"),
        vaga = linha.getStringOptional("vaga"),
        marca = linha.getStringOptional("marca"),
        modelo = linha.getStringOptional("modelo"),
        cor = linha.getStringOptional("cor"),
        status = linha.getString("status"),
        saidaEm = linha.getStringOptional("saida_em"),
        mensalista = TipoDaEstadia.mensalista(linha.getStringOptional("tipo"), linha.getStringOptional("contrato_id")),
    )
}
