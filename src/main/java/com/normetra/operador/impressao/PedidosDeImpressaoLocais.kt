package com.normetra.operador.impressao

import com.normetra.dados.Timestamptz
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * O espelho local, alimentado pelo PowerSync, da tabela `pedidos_impressao`: registra pedidos,
 * observa a situação de um pedido, lista os pendentes destinados a um dispositivo e marca o
 * tratamento dado a eles.
 */
class PedidosDeImpressaoLocais(
    private val banco: PowerSyncDatabase,
) {
    /**
     * Registra, no espelho local, o pedido de impressão, com meio `impresso` e status `pendente`.
     */
    suspend fun registrar(pedido: PedidoDeImpressao) {
        // The row starts as 'pendente' so that pendentesPara lists it and marcar can later change
        // it. SQLite has no boolean type, so treinamento is stored as 1 or 0.
        banco.execute(
            """
    INSERT INTO pedidos_impressao (id, unidade_id, estadia_id, tipo, origem, autorizado_por, destino, meio, pedido_em, status, treinamento, documento)
    VALUES (?, ?, ?, ?, ?, ?, ?, 'impresso', ?, 'pendente', ?, ?)
""",
            listOf(
                pedido.id, pedido.unidadeId, pedido.estadiaId, pedido.tipo.valor, pedido.origem.valor,
                pedido.autorizadoPor, pedido.destino, Timestamptz.escrever(pedido.pedidoEm),
                if (pedido.treinamento) 1L else 0L, pedido.documento,
            ),
        )
    }

    /**
     * A situação deste pedido, vinda da tabela-espelho; sem linha para o pedido, é
     * [SituacaoDoPedido.SemNoticia].
     */
    fun situacao(pedidoId: String): Flow<SituacaoDoPedido> =
        banco
            .watch(
                "SELECT status, motivo_falha FROM pedidos_impressao WHERE id = ?",
                parameters = listOf(pedidoId),
            ) { cursor -> situacao(cursor.getString("status"), cursor.getStringOptional("motivo_falha")) }
            .map { it.firstOrNull() ?: SituacaoDoPedido.SemNoticia }

    /** Um status desconhecido cai em [SituacaoDoPedido.SemNoticia]. */
    private fun situacao(status: String, motivo: String?): SituacaoDoPedido = when (status) {
        "pendente" -> SituacaoDoPedido.Pendente
        "impresso" -> SituacaoDoPedido.Impresso
        "falhou" -> SituacaoDoPedido.Falhou(motivo)
        "expirado" -> SituacaoDoPedido.Expirado
        else -> SituacaoDoPedido.SemNoticia
    }

    /**
     * Os pedidos pendentes de ticket ou documento destinados a este dispositivo, e mais os sem
     * destino se ele é a estação padrão da unidade ([padraoDaUnidade]), na ordem de `pedido_em`.
     */
    fun pendentesPara(windowsId: String, padraoDaUnidade: Boolean): Flow<List<PedidoPendente>> =
        banco
            .watch(
                """
    SELECT p.id, p.estadia_id, p.pedido_em, p.tipo, p.documento,
           coalesce((SELECT o.relogio_offset_ms FROM dispositivos o WHERE o.id = p.dispositivo_origem_id), 0)
             - coalesce((SELECT w.relogio_offset_ms FROM dispositivos w WHERE w.id = ?), 0) AS diferenca_ms
    FROM pedidos_impressao p
    WHERE p.status = 'pendente' AND (p.destino = ? OR (p.destino IS NULL AND ? = 1))
      AND p.tipo IN ('ticket', 'documento')
    ORDER BY p.pedido_em, p.id
""",
                parameters = listOf(windowsId, windowsId, if (padraoDaUnidade) 1L else 0L),
            ) { c ->
                /* Diferença entre o relógio do dispositivo de origem e o deste, usada para trazer
                   o pedido_em para a régua deste dispositivo. */
                val diferenca = c.getLong("diferenca_ms").milliseconds
                // A device with no row in dispositivos counts as offset 0. For example, an origin
                // offset of 2000 ms and a local offset of 500 ms give a difference of 1500 ms, so
                // a pedido_em of 10:00:05.000 becomes 10:00:03.500. An unparseable pedido_em gives
                // null.
                PedidoPendente(
                    id = c.getString("id"),
                    estadiaId = c.getStringOptional("estadia_id"),
                    pedidoEm = c.getStringOptional("pedido_em")?.let { Timestamptz.ler(it)?.minus(diferenca) },
                    tipo = TipoDoPedido.entries.first { it.valor == c.getString("tipo") },
                    documento = c.getStringOptional("documento"),
                )
            }

    /**
     * Grava o tratamento dado ao pedido. Só altera pedidos ainda pendentes
     * (`status = 'pendente'`), de modo que uma marcação repetida não tem efeito.
     */
    suspend fun marcar(pedidoId: String, tratamento: Tratamento) {
        // Expiry is checked first. A treatment flagged both expirado and impresso is recorded as
        // "expirado".
        val noticiario = when {
            tratamento.expirado -> "expirado"
            tratamento.impresso -> "impresso"
            else -> "falhou"
        }
        // A non-printed result, including an expired one, always stores a failure reason and
        // leaves impresso_em null.
        banco.execute(
            """
    UPDATE pedidos_impressao SET status = ?, impresso_em = ?, motivo_falha = ? WHERE id = ? AND status = 'pendente'
""",
            listOf(
                noticiario,
                if (tratamento.impresso) Timestamptz.escrever(tratamento.em) else null,
                if (tratamento.impresso) null else motivoDaFalha(tratamento.motivo),
                pedidoId,
            ),
        )
    }

    /**
     * The reason is trimmed before the length check, so a blank reason or "  ok  " falls back to
     * the default message. A 600-character reason keeps only its first 500 characters.
     */
    companion object {
        /** Tamanho mínimo para o motivo informado ser usado como está. */
        private const val TAMANHO_MINIMO_DO_MOTIVO = 3

        /** O motivo aparado e limitado a 500 caracteres; curto demais ou ausente, a mensagem padrão de falha. */
        fun motivoDaFalha(motivo: String?): String =
            motivo?.trim()?.takeIf { it.length >= TAMANHO_MINIMO_DO_MOTIVO }?.take(500)
                ?: ResultadoDaImpressao.Falha(null).mensagem
    }
}

// Valores da coluna `status` de pedidos_impressao.
private const val STATUS_PENDENTE = "pendente"

/**
 * STATUS_IMPRESSO and MEIO_IMPRESSO share the same text but go to different columns, `status` and
 * `meio`.
 */
private const val STATUS_IMPRESSO = "impresso"

private const val STATUS_FALHOU = "falhou"

private const val STATUS_EXPIRADO = "expirado"

// Valor gravado na coluna `meio`.
private const val MEIO_IMPRESSO = "impresso"

/**
 * Flags are stored as integers. The pending query compares its flag parameter with 1, so
 * VERDADEIRO must stay 1.
 */
private const val VERDADEIRO = 1L
private const val FALSO = 0L

// Teto do motivo de falha gravado na marca.
private const val MAXIMO_DO_MOTIVO = 500

// Tipos de pedido que a fila imprime.
private const val TIPO_DO_TICKET = "ticket"

/**
 * The pending query lists 'ticket' and 'documento' as literals, so a new type must be added there
 * too.
 */
private const val TIPO_DO_DOCUMENTO = "documento"

/**
 * `meio` and `status` are written as the literals 'impresso' and 'pendente', not from the
 * constants. The ten placeholders bind in column order.
 */
private const val SQL_DO_PEDIDO = """
    INSERT INTO pedidos_impressao (id, unidade_id, estadia_id, tipo, origem, autorizado_por, destino, meio, pedido_em, status, treinamento, documento)
    VALUES (?, ?, ?, ?, ?, ?, ?, 'impresso', ?, 'pendente', ?, ?)
"""

/**
 * An unknown id returns no row.
 */
private const val SQL_DA_SITUACAO = """SELECT status, motivo_falha FROM pedidos_impressao WHERE id = ?"""

// O `destino` casa com este aparelho, ou veio sem destino e este aparelho
// imprime os pedidos sem destino.
private const val SQL_DOS_PENDENTES = """
    SELECT p.id, p.estadia_id, p.pedido_em, p.tipo, p.documento,
           coalesce((SELECT o.relogio_offset_ms FROM dispositivos o WHERE o.id = p.dispositivo_origem_id), 0)
             - coalesce((SELECT w.relogio_offset_ms FROM dispositivos w WHERE w.id = ?), 0) AS diferenca_ms
    FROM pedidos_impressao p
    WHERE p.status = 'pendente' AND (p.destino = ? OR (p.destino IS NULL AND ? = 1))
      AND p.tipo IN ('ticket', 'documento')
    ORDER BY p.pedido_em, p.id
"""

// Só marca o pedido que ainda está pendente.
private const val SQL_DA_MARCA = """
    UPDATE pedidos_impressao SET status = ?, impresso_em = ?, motivo_falha = ? WHERE id = ? AND status = 'pendente'
"""
