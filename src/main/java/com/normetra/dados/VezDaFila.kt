package com.normetra.dados

import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLongOptional
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlin.uuid.Uuid

/**
 * Onde o atendente entra e sai da vez, e onde se lê quem está nela.
 *
 * A fila vive em "fila_vez": uma linha por visita, criada por <fn>ficarDisponivel</fn>
 * e fechada quando <fn>sair</fn> marca "saiu_em". Toda mudança acontece dentro de uma
 * transação de escrita no banco local.
 */
class VezDaFila(
    private val banco: PowerSyncDatabase,
) {
    /**
     * Quem tem a vez na unidade, na ordem em que deve ser chamado.
     *
     * Quem está "disponivel" vem na frente; os demais estados vêm depois. Dentro disso manda
     * a coluna "posicao", com as nulas por último, e por fim a hora de entrada.
     */
    fun observar(unidadeId: String): Flow<List<AtendenteNaVez>> =
        banco
            .watch(
                """
    SELECT f.id, f.usuario_id, f.status, f.posicao, f.entrou_em, f.updated_at, pe.nome, u.email
    FROM fila_vez f
    LEFT JOIN usuarios u ON u.id = f.usuario_id
    LEFT JOIN pessoas pe ON pe.id = u.pessoa_id
    WHERE f.unidade_id = ? AND f.saiu_em IS NULL AND f.usuario_id IS NOT NULL
    ORDER BY f.updated_at IS NULL
""",
                listOf(unidadeId),
            ) { it.atendente() }
            .map { linhas ->
                linhas
                    // Uma entrada por usuário, mesmo que ele tenha mais de uma visita aberta.
                    .distinctBy { it.usuarioId }
                    .sortedWith(
                        compareBy<AtendenteNaVez> { it.status != StatusDaVez.DISPONIVEL }
                            .thenBy(nullsLast(naturalOrder())) { it.posicao }
                            .thenBy { it.entrouEm },
                    )
            }

    /** A regra da vez da unidade; sem linha, a regra padrão. */
    fun observarRegra(unidadeId: String): Flow<RegraDaVez> =
        banco
            .watch(
                "SELECT modo_vez_retirada, timeout_aceite_seg FROM unidades WHERE id = ?",
                listOf(unidadeId),
            ) { it.regra() }
            .map { it.firstOrNull() ?: RegraDaVez() }

    /**
     * Entra na vez, ou volta a ficar disponível se já tiver uma visita aberta.
     */
    suspend fun ficarDisponivel(
        unidadeId: String,
        usuarioId: String,
        agora: Instant,
        id: Uuid = Uuid.generateV7(),
    ): MudancaDaVez =
        banco.writeTransaction {
            // The lookup and the insert share one write transaction, so no other write on this
            // database can open a second visit between them.
            val minha = it.minhaVez(unidadeId, usuarioId)
            if (minha == null) {
                it.execute(
                    "INSERT INTO fila_vez (id, unidade_id, usuario_id, status, entrou_em) VALUES (?, ?, ?, ?, ?)",
                    listOf(id.toString(), unidadeId, usuarioId, StatusDaVez.DISPONIVEL.valor, Timestamptz.escrever(agora)),
                )
            } else {
                // Reuses the open visit and keeps entrou_em, so the user keeps their place in the
                // entry-time ordering.
                it.mudarStatus(minha, StatusDaVez.DISPONIVEL)
            }
            MudancaDaVez.FEITA
        }

    /** Passa a visita aberta para "pausa"; o atendente continua na fila. */
    suspend fun pausar(
        unidadeId: String,
        usuarioId: String,
    ): MudancaDaVez =
        naMinhaVez(unidadeId, usuarioId) { tx, vez ->
            tx.mudarStatus(vez, StatusDaVez.PAUSA)
        }

    /** Sai da vez, fechando a visita aberta com "saiu_em". */
    suspend fun sair(
        unidadeId: String,
        usuarioId: String,
        agora: Instant,
    ): MudancaDaVez =
        naMinhaVez(unidadeId, usuarioId) { tx, vez ->
            tx.execute("UPDATE fila_vez SET saiu_em = ? WHERE id = ?", listOf(Timestamptz.escrever(agora), vez.id))
        }

    private suspend fun naMinhaVez(
        unidadeId: String,
        usuarioId: String,
        mudanca: (PowerSyncTransaction, MinhaVez) -> Unit,
    ): MudancaDaVez =
        banco.writeTransaction {
            // With no open visit, nothing is written and FORA_DA_VEZ is returned. The change runs
            // in the same transaction as the lookup, so the row cannot close in between.
            val vez = it.minhaVez(unidadeId, usuarioId)
            if (vez == null) {
                MudancaDaVez.FORA_DA_VEZ
            } else {
                mudanca(it, vez)
                MudancaDaVez.FEITA
            }
        }

    private fun PowerSyncTransaction.mudarStatus(
        minha: MinhaVez,
        status: StatusDaVez,
    ) {
        // Writes only when the status actually changes, so a repeated call leaves the row
        // untouched but still reports FEITA.
        if (minha.status != status.valor) {
            execute("UPDATE fila_vez SET status = ? WHERE id = ?", listOf(status.valor, minha.id))
        }
    }

    /**
     * Picks a single open visit. Rows with updated_at come before rows without it, and LIMIT 1
     * leaves any other open visits for the same user unchanged.
     */
    private fun PowerSyncTransaction.minhaVez(
        unidadeId: String,
        usuarioId: String,
    ): MinhaVez? =
        getOptional(
            """
    SELECT id, status FROM fila_vez
    WHERE unidade_id = ? AND usuario_id = ? AND saiu_em IS NULL
    ORDER BY updated_at IS NULL LIMIT 1
""",
            listOf(unidadeId, usuarioId),
        ) { MinhaVez(it.getString("id"), it.getString("status")) }

    /**
     * A null entrou_em stays null. In observar's sort, such rows come ahead of timed rows with the
     * same status and posicao.
     */
    private fun SqlCursor.atendente() =
        AtendenteNaVez(
            id = getString("id"),
            usuarioId = getString("usuario_id"),
            status = StatusDaVez.doValor(getString("status")),
            posicao = getLongOptional("posicao"),
            entrouEm = getStringOptional("entrou_em")?.let(Timestamptz::ler),
            nome = getStringOptional("nome"),
            email = getStringOptional("email"),
        )

    /**
     * A null timeout_aceite_seg falls back to PRAZO_DE_ACEITE_PADRAO. A value of 90 becomes a
     * 90-second deadline.
     */
    private fun SqlCursor.regra() =
        RegraDaVez(
            modo = ModoDaVez.doValor(getStringOptional("modo_vez_retirada")),
            prazoDeAceite = getLongOptional("timeout_aceite_seg")?.toDuration(DurationUnit.SECONDS) ?: PRAZO_DE_ACEITE_PADRAO,
        )

    /**
     * The status is kept as raw column text, and mudarStatus compares it with StatusDaVez.valor.
     */
    private class MinhaVez(val id: String, val status: String)
}
