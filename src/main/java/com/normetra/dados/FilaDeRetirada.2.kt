package com.normetra.dados

private const val TIPO_RETIRADA = "retirada"

// os valores dos status de pedido que ainda estão em andamento
internal val VALORES_EM_ANDAMENTO = StatusDoPedido.EM_ANDAMENTO.map { it.valor }

// os valores dos status de estadia em que o veículo ainda está no pátio
internal val VALORES_NO_PATIO = StatusDaEstadia.NO_PATIO.map { it.valor }

// um marcador "?" por valor, para o IN das consultas
private val EM_ANDAMENTO = VALORES_EM_ANDAMENTO.joinToString { "?" }

/**
 * The placeholder count equals the list size, e.g. three statuses give "?, ?, ?".
 */
private val NO_PATIO = VALORES_NO_PATIO.joinToString { "?" }

private const val PRIMEIRA_VERSAO = 1

private const val PRIORIDADE_NORMAL = 0

private const val SEM_REATRIBUICAO = 0

private const val EM_TREINAMENTO = 1L // coluna booleana: verdadeiro é o inteiro 1

/**
 * The LEFT JOIN keeps a request whose stay row is missing, and its placa then comes back null.
 * Bind the unit id first, then each VALORES_EM_ANDAMENTO value in order.
 */
internal val SQL_FILA = """
    SELECT p.id, p.estadia_id, e.placa, p.status, p.prioridade, p.solicitado_em, p.aceito_por, p.versao,
        p.atribuido_a, p.updated_at, p.treinamento
    FROM pedidos_retirada p LEFT JOIN estadias e ON e.id = p.estadia_id
    WHERE p.unidade_id = ? AND p.status IN ($EM_ANDAMENTO)
"""

internal val SQL_ESTADIA_NO_PATIO =
    "SELECT unidade_id, treinamento FROM estadias WHERE id = ? AND status IN ($NO_PATIO)"

internal val SQL_PEDIDO_EM_ANDAMENTO =
    "SELECT id FROM pedidos_retirada WHERE estadia_id = ? AND status IN ($EM_ANDAMENTO)"

private const val SQL_PEDIDO = "SELECT status, versao FROM pedidos_retirada WHERE id = ?"
