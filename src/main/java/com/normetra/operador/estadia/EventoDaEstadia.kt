package com.normetra.operador.estadia

import com.powersync.db.internal.PowerSyncTransaction
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * O que gravar no histórico do ciclo de vida da estadia.
 */
data class EventoDaEstadia(
    val estadiaId: String,
    val unidadeId: String,
    val tipo: TipoDeEvento,
    val ocorridoEm: String,
    val motivo: String? = null,
    val dados: String? = null,
    val autorizadoPor: String? = null,
)

/**
 * Grava a linha de evento na trilha do ciclo de vida. `autorizado_por` só entra
 * na lista de colunas quando há quem autorizou.
 */
@OptIn(ExperimentalUuidApi::class)
fun registrarEvento(tx: PowerSyncTransaction, evento: EventoDaEstadia) {
    // Each call generates a fresh version 7 UUID, so repeated calls add separate rows. A null
    // reason or data is still sent as a parameter and stored as SQL NULL.
    val colunas =
        mapOf(
            "id" to Uuid.generateV7().toString(),
            "estadia_id" to evento.estadiaId,
            "unidade_id" to evento.unidadeId,
            "tipo" to evento.tipo.valor,
            "dados" to evento.dados,
            "motivo" to evento.motivo,
            "ocorrido_em" to evento.ocorridoEm,
        ) + listOfNotNull(evento.autorizadoPor?.let { "autorizado_por" to it })
    // The column list and the value list both come from the same map in insertion order, so each
    // placeholder matches its column. Only values are bound as parameters.
    tx.execute(
        sql = "INSERT INTO estadia_eventos (${colunas.keys.joinToString()}) VALUES (${colunas.keys.joinToString { "?" }})",
        parameters = colunas.values.toList(),
    )
}
