/*
 * Keeps a local PowerSync table of requests refused by Windows and reads them back as a live list.
 * Each row is tagged with what rede() returns when it is written. Reads filter by what rede()
 * returns when recentes is called, so refusals from other networks stay hidden. Rows are turned
 * back into PedidoRecusado by recusado.
 */
package com.normetra.operador.impressao

import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional

import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

/** Rastro local dos pedidos que o Windows recusou, separado por rede. */
class RecusasDoWindows(
    private val banco: PowerSyncDatabase,
    private val rede: () -> String,
) {
    /** Grava a recusa com a rede atual. */
    suspend fun registrar(r: PedidoRecusado) {
        // A new random UUID becomes the row id, so recording the same refusal twice stores two
        // rows. The motive is stored as its valor and the instant as epoch milliseconds.
        banco.execute(
            "INSERT INTO recusas_do_windows (id, pedido_id, celular_id, motivo, recusado_em_ms, placa, numero_ticket, rede) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            listOf(
                Uuid.random().toString(),
                r.pedidoId,
                r.celularId,
                r.motivo.valor,
                r.recusadoEm.toEpochMilliseconds(),
                r.placa,
                r.numeroTicket,
                rede(),
            ),
        )
    }

    /** Mais nova primeiro, só da rede atual; acompanha o banco ao vivo. */
    fun recentes(limite: Int = 200): Flow<List<PedidoRecusado>> = banco.watch(
        sql = "SELECT pedido_id, celular_id, motivo, recusado_em_ms, placa, numero_ticket FROM recusas_do_windows WHERE rede = ? ORDER BY recusado_em_ms DESC LIMIT ?",
        parameters = listOf(rede(), limite.toLong()),
    ) { linha -> recusado(linha) }

    /**
     * Reverses the write. The stored motive text is matched to a MotivoDaRecusa entry by valor,
     * and first throws if no entry matches. recusado_em_ms becomes an Instant again.
     */
    private fun recusado(linha: SqlCursor) = PedidoRecusado(
        pedidoId = linha.getStringOptional("pedido_id"),
        celularId = linha.getStringOptional("celular_id"),
        motivo = linha.getString("motivo").let { valor ->
            MotivoDaRecusa.entries.first { it.valor == valor }
        },
        recusadoEm = Instant.fromEpochMilliseconds(linha.getLong("recusado_em_ms")),
        placa = linha.getStringOptional("placa"),
        numeroTicket = linha.getStringOptional("numero_ticket"),
    )
}

// SQL: colunas lidas de recusas_do_windows.
private const val COLUNAS =
    "pedido_id, celular_id, motivo, recusado_em_ms, placa, numero_ticket"

// SQL: a gravação local da recusa.
private const val SQL_DA_RECUSA =
    "INSERT INTO recusas_do_windows (id, pedido_id, celular_id, motivo, recusado_em_ms, placa, numero_ticket, rede) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"

private const val SQL_DAS_RECENTES =
    "SELECT pedido_id, celular_id, motivo, recusado_em_ms, placa, numero_ticket FROM recusas_do_windows WHERE rede = ? ORDER BY recusado_em_ms DESC LIMIT ?"
