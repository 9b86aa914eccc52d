package com.normetra.operador.impressao

import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlinx.coroutines.flow.Flow
import kotlin.time.Instant

/**
 * O histórico das respostas de impressão registradas por este computador,
 * separado por rede: cada pedido impresso, que falhou ou que expirou.
 */
class ImpressoesDoWindows(
    private val banco: PowerSyncDatabase,
    private val rede: () -> String,
) {
    companion object {
        const val RECENTES = 200
    }

    /** A resposta registrada para o pedido, ou null se ainda não houver. */
    suspend fun tratado(pedidoId: String): PedidoTratado? =
        banco.getOptional(
            SQL_DE_UM,
            listOf(pedidoId),
        ) { it.tratado() }

    /** Guarda a resposta, marcada com a rede atual. */
    suspend fun registrar(t: PedidoTratado) {
        // rede() is read at each write, so every row takes the network current at that moment.
        banco.execute(
            SQL_DO_TRATADO,
            listOf(
                t.pedidoId,
                t.estadiaId,
                t.celularId,
                t.caminho.valor,
                resultado(t),
                t.motivo,
                t.tratadoEm.toEpochMilliseconds(),
                t.placa,
                t.numeroTicket,
                t.descricao,
                rede(),
            ),
        )
    }

    /** O texto gravado na coluna resultado; expirado vale mais que impresso. */
    private fun resultado(t: PedidoTratado): String =
        when {
            // Expired wins over printed, so a request carrying both flags is stored as "expirado"
            // and reads back as not printed.
            t.expirado -> EXPIRADO
            t.impresso -> IMPRESSO
            else -> FALHOU
        }

    /** As últimas respostas desta rede, mais recentes primeiro. */
    fun recentes(limite: Int = RECENTES): Flow<List<PedidoTratado>> =
        banco.watch(
            SQL_DOS_RECENTES,
            listOf(rede(), limite.toLong()),
        ) { it.tratado() }

    /**
     * Both flags come from the one resultado column, so at most one of impresso and expirado is
     * true. A caminho value matching no entry makes first throw.
     */
    private fun SqlCursor.tratado() =
        PedidoTratado(
            pedidoId = getString("id"),
            estadiaId = getStringOptional("estadia_id"),
            celularId = getStringOptional("celular_id"),
            caminho = CaminhoDoPedido.entries.first { it.valor == getString("caminho") },
            impresso = getString("resultado") == IMPRESSO,
            motivo = getStringOptional("motivo"),
            tratadoEm = Instant.fromEpochMilliseconds(getLong("tratado_em_ms")),
            placa = getStringOptional("placa"),
            numeroTicket = getStringOptional("numero_ticket"),
            descricao = getStringOptional("descricao"),
            expirado = getString("resultado") == EXPIRADO,
        )
}

/** O pedido foi impresso. */
private const val IMPRESSO = "impresso"

/** A impressão não deu certo. */
private const val FALHOU = "falhou"

/** O pedido expirou. */
private const val EXPIRADO = "expirado"

private const val SQL_DO_TRATADO =
    """
    INSERT INTO impressoes_do_windows (id, estadia_id, celular_id, caminho, resultado, motivo, tratado_em_ms, placa, numero_ticket, descricao, rede)
    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
"""

private const val COLUNAS =
    "id, estadia_id, celular_id, caminho, resultado, motivo, tratado_em_ms, placa, numero_ticket, descricao"

/**
 * Unlike the recent list, this lookup ignores rede and finds the response whatever network
 * recorded it.
 */
private const val SQL_DE_UM =
    "SELECT $COLUNAS FROM impressoes_do_windows WHERE id = ?"

/**
 * Rows with the same tratado_em_ms are ordered by id so the list keeps one order between
 * emissions.
 */
private const val SQL_DOS_RECENTES =
    "SELECT $COLUNAS FROM impressoes_do_windows WHERE rede = ? ORDER BY tratado_em_ms DESC, id DESC LIMIT ?"
