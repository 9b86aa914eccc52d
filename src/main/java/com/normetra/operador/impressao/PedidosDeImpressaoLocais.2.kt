package com.normetra.operador.impressao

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
