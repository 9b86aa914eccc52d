package com.normetra.dados

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * O prazo de aceite usado quando a unidade não define um.
 */
val PRAZO_DE_ACEITE_PADRAO: Duration = 30.seconds

/** A fila da vez aberta da unidade, no banco sincronizado. */
private const val SQL_DA_VEZ =
    """
    SELECT f.id, f.usuario_id, f.status, f.posicao, f.entrou_em, f.updated_at, pe.nome, u.email
    FROM fila_vez f
    LEFT JOIN usuarios u ON u.id = f.usuario_id
    LEFT JOIN pessoas pe ON pe.id = u.pessoa_id
    WHERE f.unidade_id = ? AND f.saiu_em IS NULL AND f.usuario_id IS NOT NULL
    ORDER BY f.updated_at IS NULL
"""

/** A minha posição na fila da vez, só a linha aberta. */
private const val SQL_DA_MINHA_VEZ =
    """
    SELECT id, status FROM fila_vez
    WHERE unidade_id = ? AND usuario_id = ? AND saiu_em IS NULL
    ORDER BY updated_at IS NULL LIMIT 1
"""

/** O modo da vez e o prazo de aceite da unidade. */
private const val SQL_DA_REGRA =
    "SELECT modo_vez_retirada, timeout_aceite_seg FROM unidades WHERE id = ?"
