/*
 * Reads and edits the vehicle recorded at the entry of a parking stay in the local PowerSync
 * database. estadia streams the stay and its joined vehicle, while editar reads the same row again
 * inside a write transaction, applies its rules in a fixed order and, on success, raises the edit
 * counter and inserts or patches the vehicle row. The vehicle goes to VeiculosVistosLocal only
 * after the transaction has returned with a completed edit.
 */
package com.normetra.operador.estadia

import com.normetra.dominio.Veiculo
import com.normetra.operador.entrada.VeiculoConhecido
import com.normetra.operador.entrada.VeiculosVistosLocal
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.time.Instant

/**
 * Edição da entrada de uma estadia sobre o banco local.
 *
 * [editar] lê e grava numa única transação e, depois dela, guarda o veículo editado em [VeiculosVistosLocal].
 */
class EdicaoDaEntradaLocal(
    private val banco: PowerSyncDatabase,
    private val vistos: VeiculosVistosLocal,
) : EdicoesDaEntrada {
    /**
     * The watch query runs again when the tables it reads change; each result list is reduced to
     * its first row, or null when no stay has this id, and a null edicoes_entrada is read as 0.
     */
    fun estadia(estadiaId: String): Flow<EntradaParaEditar?> = banco
        .watch(
            """
            SELECT e.id, e.numero_ticket, e.placa, e.status,
                   coalesce(e.edicoes_entrada, 0) AS edicoes,
                   v.id AS veiculo_id, v.marca, v.modelo, v.cor, v.categoria_veiculo_id
            FROM estadias e
            LEFT JOIN veiculos v ON v.id = e.veiculo_id
            WHERE e.id = ?
            """.trimIndent(),
            listOf(estadiaId),
        ) { cursor ->
            EntradaParaEditar(
                id = cursor.getString("id"),
                placa = cursor.getStringOptional("placa"),
                numeroTicket = cursor.getStringOptional("numero_ticket"),
                status = cursor.getString("status"),
                edicoes = cursor.getLong("edicoes").toInt(),
                veiculo = cursor.veiculo(),
            )
        }.map { linhas -> linhas.firstOrNull() }

    override suspend fun editar(estadiaId: String, veiculo: VeiculoConhecido, agora: Instant): ResultadoDaEdicao {
        // This is set only in the FEITA branch, so the vehicle is stored in VeiculosVistosLocal
        // only when an edit was written and writeTransaction returned without throwing.
        var placa: String? = null
        val resultado = banco.writeTransaction { tx ->
            val atual = tx.getOptional(
                """
                SELECT e.placa, e.status,
                       coalesce(e.edicoes_entrada, 0) AS edicoes,
                       v.id AS veiculo_id, v.marca, v.modelo, v.cor, v.categoria_veiculo_id
                FROM estadias e
                LEFT JOIN veiculos v ON v.id = e.veiculo_id
                WHERE e.id = ?
                """.trimIndent(),
                listOf(estadiaId),
            ) { cursor ->
                EstadiaDaEdicao(
                    placa = cursor.getStringOptional("placa"),
                    status = cursor.getString("status"),
                    edicoes = cursor.getLong("edicoes").toInt(),
                    veiculoGravado = cursor.getStringOptional("veiculo_id") != null,
                    veiculo = cursor.veiculo(),
                )
            }

            when {
                // The first matching case decides the result: a missing stay wins over everything,
                // and a stay whose status is outside NO_PATIO is rejected before its plate or
                // count is checked.
                atual == null -> ResultadoDaEdicao.ESTADIA_DESCONHECIDA
                atual.status !in NO_PATIO -> ResultadoDaEdicao.FORA_DO_PATIO
                atual.placa == null -> ResultadoDaEdicao.SEM_PLACA
                // This is the count of edits already made: with 0 or 1 the edit goes ahead and
                // stores 1 or 2, so a third attempt returns LIMITE.
                atual.edicoes >= 2 -> ResultadoDaEdicao.LIMITE
                // An unchanged vehicle returns without writing anything, so it does not use up an
                // edit.
                veiculo == atual.veiculo -> ResultadoDaEdicao.NADA_MUDOU
                else -> {
                    // The counter and the vehicle row are written in the same transaction, so they
                    // commit together or not at all.
                    tx.execute(
                        "UPDATE estadias SET edicoes_entrada = ? WHERE id = ?",
                        listOf(atual.edicoes + 1, estadiaId),
                    )
                    // atual.placa is non-null here because the SEM_PLACA case already caught null.
                    tx.gravarVeiculo(atual.placa, atual, veiculo)
                    placa = atual.placa
                    ResultadoDaEdicao.FEITA
                }
            }
        }

        // Fora da transação: o veículo editado também vai para os vistos do aparelho.
        placa?.let { vistos.guardar(it, veiculo, agora) }
        return resultado
    }

    /** O veículo é identificado pela placa normalizada. */
    private fun PowerSyncTransaction.gravarVeiculo(placaDigitada: String, atual: EstadiaDaEdicao, novo: VeiculoConhecido) {
        val normalizada = Veiculo.normalizarPlaca(placaDigitada)
        // The row id comes from the normalized plate, so different spellings of one plate resolve
        // to the same id.
        val id = Veiculo.id(normalizada).toString()
        // When the stay's join found no vehicle row, a full row is inserted with the typed and the
        // normalized plate.
        if (!atual.veiculoGravado) {
            execute(
                "INSERT INTO veiculos (id, placa, placa_normalizada, marca, modelo, cor, categoria_veiculo_id) VALUES (?, ?, ?, ?, ?, ?, ?)",
                listOf(id, placaDigitada, normalizada, novo.marca, novo.modelo, novo.cor, novo.categoriaVeiculoId),
            )
            return
        }

        // Só as colunas que mudaram entram no UPDATE.
        val antes = atual.veiculo
        // Each column maps to a pair of the new value and whether it changed, and only changed
        // columns are kept. For example, if only cor differs, the update becomes "UPDATE veiculos
        // SET cor = ? WHERE id = ?" with the new cor and the id.
        val mudancas = mapOf(
            "marca" to (novo.marca to (novo.marca != antes.marca)),
            "modelo" to (novo.modelo to (novo.modelo != antes.modelo)),
            "cor" to (novo.cor to (novo.cor != antes.cor)),
            "categoria_veiculo_id" to (novo.categoriaVeiculoId to (novo.categoriaVeiculoId != antes.categoriaVeiculoId)),
        ).filterValues { it.second }

        // The parameters follow the key order of the filtered map, with the id added last to match
        // the WHERE placeholder.
        execute(
            "UPDATE veiculos SET " + mudancas.keys.joinToString { "$it = ?" } + " WHERE id = ?",
            mudancas.values.map { it.first } + id,
        )
    }
}

/** O que [EdicaoDaEntradaLocal.editar] lê, na mesma transação do que grava. */
internal data class EstadiaDaEdicao(
    val placa: String?,
    val status: String,
    val edicoes: Int,
    val veiculoGravado: Boolean,
    val veiculo: VeiculoConhecido,
)
