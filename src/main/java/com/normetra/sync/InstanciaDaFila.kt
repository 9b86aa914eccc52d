package com.normetra.sync

import com.powersync.PowerSyncDatabase
import com.powersync.db.getString
import kotlin.time.Clock
import kotlin.uuid.Uuid

/**
 * Identifica a instância da fila *deste* dispositivo.
 *
 * Os dispositivos numeram as operações deles cada um a partir do próprio zero,
 * então duas operações diferentes podem acabar com o mesmo clientId. Como a
 * identidade da operação é a soma da instância com esse identificador,
 * dispositivos diferentes não se confundem.
 *
 * A leitura e a gravação feita em seguida rodam na mesma transação de escrita,
 * então duas chamadas simultâneas não podem gerar dois identificadores. Uma
 * instalação que ainda não tem identificador cria um aleatório na primeira
 * leitura.
 */
class InstanciaDaFila(private val banco: PowerSyncDatabase) {
    /**
     * The read and insert share one write transaction, so a concurrent caller sees the new row
     * instead of inserting a second one.
     */
    suspend fun id(): String = banco.writeTransaction { tx ->
        val existente = tx.getOptional(SQL_DA_INSTANCIA) { it.getString("id") }
        if (existente != null) {
            return@writeTransaction existente
        }
        // A random UUID keeps instances on different devices apart; the creation time is stored as
        // ISO-8601 text.
        val nova = Uuid.random().toString()
        tx.execute(
            SQL_NOVA_INSTANCIA,
            listOf(nova, Clock.System.now().toString()),
        )
        nova
    }
}
