package com.normetra.operador.pendencia

import com.normetra.calculo.lerDinheiro
import com.normetra.dominio.Veiculo
import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getString
import com.powersync.db.getStringOptional

/** Pendências abertas no banco local, filtradas pela `unidade_id` informada. */
class PendenciasLocais(private val banco: PowerSyncDatabase) {
    /** As pendências abertas de [placa] na unidade, mais antigas primeiro. */
    suspend fun abertas(
        placa: String,
        unidadeId: String,
    ): List<PendenciaDaPlaca> =
        banco.getAll(
            SQL_DAS_ABERTAS,
            parameters = listOf(unidadeId, Veiculo.normalizarPlaca(placa)),
            mapper = ::pendencia,
        )

    /**
     * valor is read as text and parsed by lerDinheiro. A failed parse or a result of zero or less
     * becomes null, so one bad row doesn't fail the whole list.
     */
    private fun pendencia(linha: SqlCursor): PendenciaDaPlaca =
        PendenciaDaPlaca(
            id = linha.getString("id"),
            tipo = linha.getString("tipo"),
            // Um valor ilegível ou não positivo fica nulo, em vez de derrubar a consulta.
            valor = linha.getStringOptional("valor")?.let { runCatching { lerDinheiro(it) }.getOrNull() }?.takeIf { it > 0 },
        )
}

/** Rótulos legíveis de cada `tipo` de pendência. */
internal val rotulosDoTipo =
    mapOf(
        "evasao" to "evasão",
        "tag_rejeitada" to "tag rejeitada",
        "entrega_sem_pagamento" to "entrega sem pagamento",
        "saldo_negativo" to "saldo negativo",
        "voucher_excedido" to "voucher acima do limite de usos",
        "limite_corporativo" to "limite corporativo excedido",
        "outro" to "outra",
    )

/**
 * Placeholders bind in the order of the parameters list: unidade_id first, then the normalized
 * plate. Ordering by id after created_at gives pendencies with the same timestamp a stable order.
 */
private const val SQL_DAS_ABERTAS = """
    SELECT id, tipo, valor FROM pendencias
    WHERE unidade_id = ? AND placa_normalizada = ? AND status = 'aberta'
    ORDER BY created_at, id
"""
