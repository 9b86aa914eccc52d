/*
 * Reads a stay's status straight from the local PowerSync database, with no API call: one query on
 * estadias by id fills a private row holder, whose fields go to SituacaoDaEstadia.peloStatus, with
 * motivo and valida always left null.
 */
package com.normetra.operador.consulta

import com.normetra.dados.Timestamptz
import com.powersync.PowerSyncDatabase
import com.powersync.db.getString
import com.powersync.db.getStringOptional

/**
 * Lê a situação da estadia no banco local, sem chamar a API.
 */
class SituacaoLocal(private val banco: PowerSyncDatabase) {

    /**
     * `null` quando a estadia não está no banco local.
     */
    suspend fun buscar(estadiaId: String): SituacaoDaEstadia? {
        // getOptional returns null when no row has this id, so the elvis exits with null before
        // peloStatus runs.
        val linha = banco.getOptional(
            "SELECT status, numero_ticket, saida_em FROM estadias WHERE id = ?",
            listOf(estadiaId),
        ) {
            LinhaDaSituacao(
                status = it.getString("status"),
                numeroTicket = it.getStringOptional("numero_ticket"),
                saidaEm = it.getStringOptional("saida_em"),
            )
        } ?: return null

        return SituacaoDaEstadia.peloStatus(
            status = linha.status,
            numeroTicket = linha.numeroTicket,
            saidaEm = linha.saidaEm?.let(Timestamptz::ler),
            motivo = null,
            valida = null,
        )
    }

    private class LinhaDaSituacao(
        val status: String,
        val numeroTicket: String?,
        val saidaEm: String?,
    )
}
