/*
 * Watches the local database for yard stays of one unit and turns each query result into a list of
 * EntradaDuplicada, one per normalized plate, emitting again whenever the watched data changes.
 */
package com.normetra.operador.estadia

import com.normetra.operador.patio.EstadiaNoPatio
import com.powersync.PowerSyncDatabase
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * As estadias no pátio da unidade, agrupadas pela placa normalizada.
 */
class EntradasDuplicadasLocal(private val banco: PowerSyncDatabase) {

    /**
     * Parameters bind by position: unit id, the NO_PATIO values, then both again. groupBy keeps
     * plates in first-seen order and each plate's stays in row order.
     */
    fun observar(unidadeId: String): Flow<List<EntradaDuplicada>> =
        banco.watch(SQL, parameters = listOf(unidadeId) + NO_PATIO + listOf(unidadeId) + NO_PATIO) { cursor ->
            cursor.getString("placa_normalizada") to EstadiaNoPatio(
                id = cursor.getString("id"),
                placa = cursor.getStringOptional("placa"),
                numeroTicket = cursor.getStringOptional("numero_ticket"),
                entradaEm = cursor.getString("entrada_em"),
            )
        }
            .map { linhas ->
                linhas
                    .groupBy({ it.first }, { it.second })
                    .map { (placa, estadias) -> EntradaDuplicada(placa, estadias) }
            }

}
