package com.normetra.sync

import com.powersync.PowerSyncDatabase
import com.powersync.db.crud.CrudEntry
import com.powersync.db.crud.UpdateType
import com.powersync.db.getLong
import com.powersync.db.getLongOptional
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A história do envio gravada no próprio banco: o que foi descartado e a falha ainda aberta.
 */
class RegistrosDoUpload(private val banco: PowerSyncDatabase) {

    suspend fun descartar(descartado: UploadDescartado, instancia: String) {
        val operacoes = descartado.operacoes.map { operacao ->
            LotesDeUpload.operacao(LotesDeUpload.idDaOperacao(instancia, operacao), operacao)
        }
        val corpo = LotesDeUpload.corpo(operacoes).toString()
        val parametros = listOf(
            descartado.id,
            corpo,
            descartado.erro,
            descartado.status,
            descartado.em.toString(),
            descartado.pagamentos,
        )

        // Checking and inserting in one write transaction keeps a second call with the same id
        // from inserting between them.
        banco.writeTransaction { tx ->
            val jaGuardado = tx.getOptional(SQL_DO_DESCARTADO, listOf(descartado.id)) { cursor ->
                cursor.getString("id")
            }
            // Só grava se o id ainda não estiver guardado, para não contar o mesmo descarte duas vezes.
            if (jaGuardado == null) tx.execute(SQL_NOVO_DESCARTADO, parametros)
        }
    }

    /**
     * Tudo o que já foi descartado, em ordem de descarte. As operações voltam inteiras, como foram
     * guardadas.
     */
    suspend fun descartados(): List<UploadGuardado> =
        banco.getAll(SQL_DOS_DESCARTADOS) { cursor ->
            UploadGuardado(
                id = cursor.getString("id"),
                operacoes = cursor.getString("operacoes"),
                status = cursor.getLong("status").toInt(),
                erro = cursor.getStringOptional("erro"),
                descartadoEm = cursor.getString("descartado_em"),
                pagamentos = cursor.getLong("pagamentos").toInt(),
            )
        }

    suspend fun registrarFalha(falha: FalhaDoEnvio) {
        val agora = falha.em.toString()
        banco.writeTransaction { tx ->
            val aberta = tx.getOptional(SQL_DA_ABERTA) { cursor ->
                FalhaAberta(
                    id = cursor.getString("id"),
                    status = cursor.getLong("status"),
                    erro = cursor.getStringOptional("erro"),
                    tentativas = cursor.getLongOptional("tentativas") ?: 1,
                )
            }

            // A null erro matches only another null erro. Any change of status or text counts as a
            // new failure.
            if (aberta != null && aberta.status == falha.status.toLong() && aberta.erro == falha.erro) {
                // A mesma falha outra vez: soma uma tentativa à falha aberta em vez de abrir uma nova.
                tx.execute(SQL_DE_NOVO, listOf(agora, aberta.tentativas + 1, aberta.id))
            } else {
                // A falha mudou: encerra a anterior e abre outra.
                tx.execute(SQL_ENCERRA_A_FALHA, listOf(agora))
                // Closing before inserting keeps at most one open failure, which getOptional on
                // SQL_DA_ABERTA relies on.
                tx.execute(
                    SQL_NOVA_FALHA,
                    listOf(Uuid.generateV7().toString(), falha.status.toLong(), falha.erro, agora, agora),
                )
            }
        }
    }

    /**
     * Closes every open failure. It does nothing when none is open.
     */
    suspend fun encerrarFalha(em: Instant) {
        banco.execute(SQL_ENCERRA_A_FALHA, listOf(em.toString()))
    }

    /**
     * O envio está parado quando há operação na fila e há uma falha aberta. Os contadores saem da
     * mesma leitura da fila.
     */
    fun envioParado(): Flow<EnvioParado?> =
        banco.watch(SQL_DO_ENVIO_PARADO) { cursor ->
            val operacoes = cursor.getLong("operacoes").toInt()
            val status = cursor.getLongOptional("status")
            // A time that does not parse is read as absent, so the send is reported as not
            // stalled.
            val em = cursor.getStringOptional("em")
                ?.let { runCatching { Instant.parse(it) }.getOrNull() }

            // The wrapper lets a row mean "not stalled" with a null inside, instead of the mapper
            // returning null itself.
            EnvioLido(
                if (operacoes == 0 || status == null || em == null) {
                    null
                } else {
                    EnvioParado(
                        falha = FalhaDoEnvio(
                            status = status.toInt(),
                            erro = cursor.getStringOptional("erro"),
                            em = em,
                        ),
                        pendentes = PendentesDaFila(operacoes = operacoes, pagamentos = cursor.getLong("pagamentos").toInt()),
                    )
                },
            )
        }.map { leitura -> leitura.single().parado }

    /**
     * Envolve a leitura: um envio que não está parado (nulo) ainda é uma linha lida.
     */
    private class EnvioLido(val parado: EnvioParado?)

    private class FalhaAberta(val id: String, val status: Long, val erro: String?, val tentativas: Long)
}

/** A tabela dos uploads descartados. */
const val TABELA_DOS_DESCARTADOS = "uploads_descartados"

/** O número com dois dígitos, completado com zero à esquerda. */
fun doisDigitos(numero: Int): String = numero.toString().padStart(2, '0')

/** A tabela da falha do envio. */
const val TABELA_DA_FALHA = "falha_do_upload"

private const val SQL_DO_DESCARTADO = "SELECT id FROM $TABELA_DOS_DESCARTADOS WHERE id = ?"

private const val SQL_NOVO_DESCARTADO =
    "INSERT INTO $TABELA_DOS_DESCARTADOS (id, operacoes, erro, status, descartado_em, pagamentos) VALUES (?, ?, ?, ?, ?, ?)"

/**
 * Rows with the same discard time are ordered by id, so the order is stable.
 */
private const val SQL_DOS_DESCARTADOS =
    "SELECT id, operacoes, erro, status, descartado_em, pagamentos FROM $TABELA_DOS_DESCARTADOS ORDER BY descartado_em, id"

private const val SQL_NOVA_FALHA =
    "INSERT INTO $TABELA_DA_FALHA (id, status, erro, em, ultima_em, tentativas) VALUES (?, ?, ?, ?, ?, 1)"

private const val SQL_DA_ABERTA = "SELECT id, status, erro, tentativas FROM $TABELA_DA_FALHA WHERE encerrada_em IS NULL"

private const val SQL_DE_NOVO = "UPDATE $TABELA_DA_FALHA SET ultima_em = ?, tentativas = ? WHERE id = ?"

private const val SQL_ENCERRA_A_FALHA = "UPDATE $TABELA_DA_FALHA SET encerrada_em = ? WHERE encerrada_em IS NULL"

/**
 * FROM (SELECT 1) LEFT JOIN always yields exactly one row, even with no open failure, so the queue
 * counts still arrive and single() in envioParado never fails. The pagamentos count uses the same
 * rule as ehPagamento.
 */
private const val SQL_DO_ENVIO_PARADO =
    "SELECT f.status, f.erro, coalesce(f.ultima_em, f.em) AS em, (SELECT count(*) FROM ps_crud) AS operacoes, (SELECT count(*) FROM ps_crud WHERE json_extract(data, '$.type') = 'pagamentos' AND json_extract(data, '$.op') = 'PUT') AS pagamentos FROM (SELECT 1) LEFT JOIN $TABELA_DA_FALHA f ON f.encerrada_em IS NULL"

/**
 * This must match the pagamentos filter in SQL_DO_ENVIO_PARADO, or the two counts drift apart.
 */
val CrudEntry.ehPagamento: Boolean
    get() = table == "pagamentos" && op == UpdateType.PUT
