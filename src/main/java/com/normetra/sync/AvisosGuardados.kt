/*
 * Keeps upload notices in a local table of the PowerSync database until each is marked seen.
 * gravar inserts a batch inside one write transaction and skips ids already present. naoVistos
 * returns the unseen notices, ordered by creation time and then by position in their batch.
 * marcarVisto stamps visto_em, which drops a notice from naoVistos.
 */
package com.normetra.sync

import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlin.time.Instant

/**
 * Os avisos guardados na tabela local [TABELA_DOS_AVISOS] do próprio banco.
 */
class AvisosGuardados(private val banco: PowerSyncDatabase) : GuardaDeAvisos {

    /**
     * Um aviso cujo id já está guardado não entra de novo, visto ou não. A posição na lista vira a
     * ordem entre os avisos gravados no mesmo instante.
     */
    override suspend fun gravar(avisos: List<AvisoGuardado>, em: Instant) {
        // The existence check and the insert share one transaction, so each check also sees the
        // rows inserted earlier in the same list, and a repeated id within one list is stored
        // once.
        banco.writeTransaction { tx ->
            avisos.forEachIndexed { ordem, aviso ->
                val jaGuardado = tx.getOptional(SQL_DO_AVISO, listOf(aviso.id)) { cursor ->
                    cursor.getString("id")
                }
                if (jaGuardado == null) {
                    // ordem is the index in the list: three notices written in one call get 0, 1
                    // and 2, all with the same criado_em. dinheiro is stored as 1 or 0.
                    tx.execute(
                        SQL_NOVO_AVISO,
                        listOf(
                            aviso.id,
                            aviso.texto,
                            aviso.tabela,
                            if (aviso.dinheiro) 1L else 0L,
                            aviso.lancada,
                            ordem.toLong(),
                            em.toString(),
                        ),
                    )
                }
            }
        }
    }

    /**
     * dinheiro reads back true only for a stored 1, and the dados column comes back as lancada.
     */
    override suspend fun naoVistos(): List<AvisoGuardado> =
        banco.getAll(SQL_NAO_VISTOS) { cursor ->
            AvisoGuardado(
                id = cursor.getString("id"),
                texto = cursor.getString("texto"),
                tabela = cursor.getStringOptional("tabela"),
                dinheiro = cursor.getLong("dinheiro") == 1L,
                lancada = cursor.getStringOptional("dados"),
            )
        }

    override suspend fun marcarVisto(id: String, em: Instant) {
        // An id with no row changes nothing.
        banco.execute(SQL_VISTO, listOf(em.toString(), id))
    }
}

/** A tabela dos avisos do upload. */
const val TABELA_DOS_AVISOS = "avisos_do_upload"

private const val SQL_DO_AVISO = "SELECT id FROM $TABELA_DOS_AVISOS WHERE id = ?"

private const val SQL_NOVO_AVISO =
    "INSERT INTO $TABELA_DOS_AVISOS (id, texto, tabela, dinheiro, dados, ordem, criado_em) VALUES (?, ?, ?, ?, ?, ?, ?)"

/**
 * Ties on criado_em fall back to ordem, the position within the gravar call.
 */
private const val SQL_NAO_VISTOS =
    "SELECT id, texto, tabela, dinheiro, dados FROM $TABELA_DOS_AVISOS WHERE visto_em IS NULL ORDER BY criado_em, ordem"

private const val SQL_VISTO = "UPDATE $TABELA_DOS_AVISOS SET visto_em = ? WHERE id = ?"
