/*
 * Cancels a stay, reopens it or marks it as evaded, and also exposes a watched view of one stay.
 * Each public change calls mudar and passes three things: the status values that allow the change,
 * the event type, and a lambda holding its UPDATE. mudar runs everything in one write transaction.
 * It reads the current row and rejects an unknown id or a disallowed status. For a reopen it also
 * checks the plate in the yard. Only then does it record the event and apply the update. A refused
 * change writes nothing and comes back as a ResultadoDaMudanca value.
 */
package com.normetra.operador.estadia

import com.normetra.dados.StatusDaEstadia
import com.normetra.dados.Timestamptz
import com.normetra.operador.patio.mesmaPlacaNoPatio
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLongOptional
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Cada mudança é uma transação de escrita: lê a estadia no caminho, confere,
 * e grava estadia + evento juntos.
 */
class MudancaLocal(private val banco: PowerSyncDatabase) : MudancasDaEstadia {

    /** A estadia com os dados para mudar, ou null se não existe. */
    fun estadia(estadiaId: String): Flow<EstadiaParaMudar?> =
        banco
            .watch(
                """
    SELECT id, unidade_id, placa, numero_ticket, entrada_em, status, treinamento, duplicada_de FROM estadias WHERE id = ?
""",
                listOf(estadiaId),
                mapper = ::estadiaParaMudar,
            )
            .map { it.firstOrNull() }

    /**
     * Only the status changes. Exit time and exit origin are kept as they were.
     */
    override suspend fun cancelar(
        estadiaId: String,
        motivo: String,
        agora: Instant,
    ): ResultadoDaMudanca = mudar(
        estadiaId, PODE_CANCELAR, TipoDeEvento.CANCELAMENTO, motivo, agora,
    ) { tx ->
        tx.execute(
            "UPDATE estadias SET status = ? WHERE id = ?",
            listOf(StatusDaEstadia.CANCELADA.valor, estadiaId),
        )
    }

    /**
     * Reopening also clears saida_em and origem_saida, so the row no longer shows any exit.
     */
    override suspend fun reabrir(
        estadiaId: String,
        motivo: String,
        agora: Instant,
    ): ResultadoDaMudanca = mudar(
        estadiaId, PODE_REABRIR, TipoDeEvento.REABERTURA, motivo, agora,
        // A placa não pode ter outra sessão aberta que surgiu enquanto essa era
        // encerrada.
        conferePlacaNoPatio = true,
    ) { tx ->
        tx.execute(
            "UPDATE estadias SET status = ?, saida_em = NULL, origem_saida = NULL WHERE id = ?",
            listOf(StatusDaEstadia.ABERTA.valor, estadiaId),
        )
    }

    /**
     * The same agora becomes both the event time and the exit time.
     */
    override suspend fun marcarEvasao(
        estadiaId: String,
        motivo: String,
        agora: Instant,
    ): ResultadoDaMudanca = mudar(
        estadiaId, PODE_EVADIR, TipoDeEvento.EVASAO, motivo, agora,
    ) { tx ->
        // Evadida é encerrada: grava a saída agora, com origem "evasao".
        tx.execute(
            "UPDATE estadias SET status = ?, saida_em = ?, origem_saida = ? WHERE id = ?",
            listOf(StatusDaEstadia.EVADIDA.valor, Timestamptz.escrever(agora), "evasao", estadiaId),
        )
    }

    /**
     * The result of writeTransaction is what this method returns. The mudanca lambda runs on the
     * same tx as the read, and only after every check passes. conferePlacaNoPatio defaults to
     * false, so here only reabrir sets it.
     */
    private suspend fun mudar(
        estadiaId: String,
        statusQuePodem: List<String>,
        tipo: TipoDeEvento,
        motivo: String,
        agora: Instant,
        conferePlacaNoPatio: Boolean = false,
        mudanca: (PowerSyncTransaction) -> Unit,
    ): ResultadoDaMudanca = banco.writeTransaction { tx ->
        val atual = tx.getOptional(
            "SELECT unidade_id, status, placa, treinamento FROM estadias WHERE id = ?",
            listOf(estadiaId),
        ) {
            // treinamento is stored as a number: only 1 becomes true, while 0 or null become
            // false. placa may be null.
            EstadiaAMudar(
                unidadeId = it.getString("unidade_id"),
                status = it.getString("status"),
                placa = it.getStringOptional("placa"),
                treinamento = it.getLongOptional("treinamento") == 1L,
            )
        }
        when {
            // No row with this id means nothing is written.
            atual == null -> ResultadoDaMudanca.ESTADIA_DESCONHECIDA

            // The stored status string must be one of the values in statusQuePodem. Any other
            // value refuses the change before anything is written.
            atual.status !in statusQuePodem -> ResultadoDaMudanca.TRANSICAO_INVALIDA

            // A stay without a plate skips this check. Otherwise the unit and training flag go to
            // mesmaPlacaNoPatio, and any row it returns blocks the change.
            conferePlacaNoPatio && atual.placa != null &&
                mesmaPlacaNoPatio(tx, atual.placa, atual.unidadeId, atual.treinamento)
                    .isNotEmpty() -> ResultadoDaMudanca.PLACA_NO_PATIO

            else -> {
                // Evento antes da mudança, na mesma transação: se qualquer
                // passo falhar, nenhum fica valendo sem o outro.
                registrarEvento(
                    tx,
                    EventoDaEstadia(
                        estadiaId = estadiaId,
                        unidadeId = atual.unidadeId,
                        tipo = tipo,
                        ocorridoEm = Timestamptz.escrever(agora),
                        motivo = motivo,
                    ),
                )
                // The update comes after the event, inside the same transaction.
                mudanca(tx)
                // This is reached only after both the event and the update have been executed.
                ResultadoDaMudanca.FEITA
            }
        }
    }
}
