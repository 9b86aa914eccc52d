/*
 * Turns live queries over the local caixas, unidades, usuarios, pessoas and dispositivos tables
 * into Flows of caixa models, and writes the rows that open and close a caixa. Each read uses
 * banco.watch and maps rows to models. The single-caixa reads keep only the first row of a query
 * ordered by aberto_em descending. daOperacao feeds the unit's mode, its open caixas and the
 * training Flow into CaixaDaOperacao.observar, and doOperador bundles these Flows per device and
 * operator. Writes go through private overloads that take a PowerSyncTransaction, so one opening,
 * one closing, or a close-then-open swap each commit as a single transaction. comoAntes builds the
 * same CaixaDaOperacao from only the two device-level Flows, with the mode fixed to OPERADOR.
 */
package com.normetra.operador.caixa

import com.normetra.calculo.formatarDinheiro
import com.normetra.calculo.lerDinheiro
import com.normetra.dados.Timestamptz
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getLongOptional
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.combine

/**
 * A implementação do caixa sobre o PowerSync: observa os caixas na base local e grava a abertura e o fechamento.
 */
class CaixaLocal(
    private val banco: PowerSyncDatabase,
    private val agora: () -> Instant,
) : OperacoesDoCaixa {

    /**
     * O caixa aberto neste aparelho, se houver; com mais de um, o aberto por último.
     */
    fun doAparelho(aparelhoId: Uuid): Flow<CaixaDoAparelho?> =
        banco.watch(
            SQL_DO_APARELHO,
            listOf(aparelhoId.toString(), "aberto"),
        ) { linha ->
            CaixaDoAparelho(
                id = linha.getString("id"),
                operadorId = linha.getString("operador_id"),
                abertoEm = linha.getString("aberto_em"),
                valorAbertura = lerDinheiro(linha.getString("valor_abertura")),
                treinamento = linha.getLong("treinamento") == 1L,
            )
        }.map { linhas -> linhas.firstOrNull() }

    /**
     * O caixa que o operador tem aberto em outro aparelho, se tem.
     */
    fun doOperadorEmOutroAparelho(
        operadorId: String,
        aparelhoId: Uuid,
    ): Flow<CaixaEmOutroAparelho?> =
        banco.watch(
            SQL_DO_OPERADOR_EM_OUTRO_APARELHO,
            listOf(operadorId, aparelhoId.toString(), "aberto"),
        ) { linha ->
            CaixaEmOutroAparelho(
                id = linha.getString("id"),
                codigoDoAparelho = linha.getStringOptional("codigo"),
                abertoEm = linha.getString("aberto_em"),
            )
        }.map { linhas -> linhas.firstOrNull() }

    /** Como esta unidade opera o caixa; sem a unidade na base, vale [ModoDoCaixa.OPERADOR]. */
    fun modoDaUnidade(unidadeId: String): Flow<ModoDoCaixa> =
        banco.watch(
            SQL_DO_MODO,
            listOf(unidadeId),
        ) { linha ->
            ModoDoCaixa.de(linha.getStringOptional("modo_caixa"))
        }.map { linhas -> linhas.firstOrNull() ?: ModoDoCaixa.OPERADOR }

    /** Os caixas abertos da unidade, com o nome de quem os abriu. */
    fun abertosDaUnidade(unidadeId: String): Flow<List<CaixaAberto>> =
        banco.watch(
            SQL_DA_UNIDADE,
            listOf(unidadeId, "aberto"),
        ) { linha ->
            CaixaAberto(
                id = linha.getString("id"),
                dispositivoId = linha.getString("dispositivo_id"),
                operadorId = linha.getString("operador_id"),
                daUnidade = linha.getLongOptional("da_unidade") == 1L,
                treinamento = linha.getLong("treinamento") == 1L,
                abertoEm = linha.getString("aberto_em"),
                valorAbertura = lerDinheiro(linha.getString("valor_abertura")),
                operadorNome = linha.getStringOptional("nome"),
            )
        }

    /**
     * O caixa da operação, combinando o modo da unidade, os caixas abertos nela e o treinamento, que chega como Flow.
     */
    fun daOperacao(
        unidadeId: String,
        aparelhoId: Uuid,
        usuarioId: String,
        treinamento: Flow<Boolean>,
    ): Flow<CaixaDaOperacao> =
        CaixaDaOperacao.observar(
            modoDaUnidade(unidadeId),
            abertosDaUnidade(unidadeId),
            treinamento,
            usuarioId,
            aparelhoId.toString(),
        )

    /**
     * Os caixas de quem acabou de entrar neste aparelho: o deste aparelho, o que tem aberto em outro, e o caixa da
     * operação para cada usuário.
     */
    fun doOperador(
        aparelhoId: Uuid,
        operadorId: String,
        unidadeId: String,
        treinamento: Flow<Boolean>,
    ): CaixasDoOperador =
        CaixasDoOperador(
            doAparelho = doAparelho(aparelhoId),
            emOutroAparelho = doOperadorEmOutroAparelho(operadorId, aparelhoId),
            daOperacao = { usuarioId -> daOperacao(unidadeId, aparelhoId, usuarioId, treinamento) },
        )

    /**
     * Opens its own write transaction and delegates to the private overload, so a lone opening
     * commits by itself.
     */
    override suspend fun abrir(abertura: AberturaDoCaixa) {
        banco.writeTransaction { abrir(it, abertura) }
    }

    /**
     * The UPDATE matches only by caixaId, so an id with no row changes zero rows and leaves the
     * table as it was.
     */
    override suspend fun fechar(fechamento: FechamentoDoCaixa) {
        banco.writeTransaction { fechar(it, fechamento) }
    }

    /** Fechar e abrir caem juntos: ou as duas linhas ficam, ou nenhuma. */
    override suspend fun trocarDeOperador(
        fechamento: FechamentoDoCaixa,
        abertura: AberturaDoCaixa,
    ) {
        banco.writeTransaction { transacao ->
            fechar(transacao, fechamento)
            // The closing runs first, so the agora() read for the new row's aberto_em is taken
            // after the one written as the old row's fechado_em.
            abrir(transacao, abertura)
        }
    }

    /**
     * The new id is a time-ordered UUIDv7. The status is always "aberto" and fechado_offline
     * starts at 0. The training flag is stored as 1 or 0, which the reads turn back into a Boolean
     * by comparing with 1L.
     */
    private fun abrir(transacao: PowerSyncTransaction, abertura: AberturaDoCaixa) {
        transacao.execute(
            sql =
                """
                INSERT INTO caixas (id, unidade_id, dispositivo_id, operador_id, aberto_em, valor_abertura, status, fechado_offline, treinamento)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
            parameters = listOf(
                Uuid.generateV7().toString(),
                abertura.unidadeId,
                abertura.aparelhoId.toString(),
                abertura.operadorId,
                Timestamptz.escrever(agora()),
                formatarDinheiro(abertura.fundoDeTroco),
                "aberto",
                0,
                if (abertura.treinamento) 1 else 0,
            ),
        )
    }

    /**
     * Setting the status to "fechado" removes the caixa from every read in this class, because
     * each read filters on the status bound to "aberto". The row itself stays in the table.
     */
    private fun fechar(
        transacao: PowerSyncTransaction,
        fechamento: FechamentoDoCaixa,
    ) {
        transacao.execute(
            sql =
                """
                UPDATE caixas SET status = ?, fechado_em = ?, motivo_fechamento = ?, valor_informado_fechamento = ?, fechado_offline = ?
                WHERE id = ?
                """,
            parameters = listOf(
                "fechado",
                Timestamptz.escrever(agora()),
                fechamento.motivo.valor,
                formatarDinheiro(fechamento.contagem),
                if (fechamento.offline) 1 else 0,
                fechamento.caixaId,
            ),
        )
    }

    /**
     * Each query takes the status as a bound parameter, and every caller here binds "aberto".
     */
    private companion object {
        /**
         * Newest first, so when a device has several open rows, doAparelho's firstOrNull picks the
         * one opened last.
         */
        const val SQL_DO_APARELHO =
            """
            SELECT id, operador_id, aberto_em, valor_abertura, treinamento FROM caixas
            WHERE dispositivo_id = ? AND status = ? ORDER BY aberto_em DESC
        """

        /**
         * The LEFT JOINs keep a caixa whose operator has no usuarios or pessoas row. In that case
         * nome is null, which is why it is read with getStringOptional. There is no ORDER BY, so
         * the list order is whatever SQLite returns.
         */
        const val SQL_DA_UNIDADE =
            """
            SELECT c.id, c.dispositivo_id, c.operador_id, c.da_unidade, c.treinamento, c.aberto_em, c.valor_abertura, pe.nome
            FROM caixas c LEFT JOIN usuarios u ON u.id = c.operador_id LEFT JOIN pessoas pe ON pe.id = u.pessoa_id
            WHERE c.unidade_id = ? AND c.status = ?
        """

        /**
         * A missing unit yields zero rows, and modoDaUnidade then falls back to OPERADOR. A
         * present unit with a null modo_caixa is handed to ModoDoCaixa.de as null instead.
         */
        const val SQL_DO_MODO = "SELECT modo_caixa FROM unidades WHERE id = ?"

        /**
         * In SQL a null dispositivo_id makes the <> test null rather than true, so such rows are
         * left out. The LEFT JOIN keeps caixas whose device row is missing, with codigo returned
         * as null. Newest first, so firstOrNull picks the latest.
         */
        const val SQL_DO_OPERADOR_EM_OUTRO_APARELHO =
            """
            SELECT c.id, c.aberto_em, d.codigo FROM caixas c LEFT JOIN dispositivos d ON d.id = c.dispositivo_id
            WHERE c.operador_id = ? AND c.dispositivo_id <> ? AND c.status = ? ORDER BY c.aberto_em DESC
        """
    }
}

private const val ABERTO = "aberto"
private const val FECHADO = "fechado"
private const val NAO = 0
private const val SIM = 1
private const val VERDADEIRO = 1L
/**
 * Also passed as aparelhoId below, so only the caixa built from this device carries the
 * current device's origin.
 */
private const val ESTE_APARELHO = "este"
/**
 * Used as the device id of the caixa from the other-device query. It differs from ESTE_APARELHO,
 * which is passed to decidir as aparelhoId, so that caixa is never taken as this device's own.
 */
private const val OUTRO_APARELHO = "outro"

/**
 * Converte os dados locais do aparelho no formato usado pela decisão pura do caixa.
 */
fun comoAntes(
    doAparelho: Flow<CaixaDoAparelho?>,
    emOutroAparelho: Flow<CaixaEmOutroAparelho?>,
): (String) -> Flow<CaixaDaOperacao> = { usuarioId ->
    combine(doAparelho, emOutroAparelho) { aqui, outro ->
        val caixas =
            listOfNotNull(
                aqui?.let { caixa ->
                    CaixaAberto(
                        id = caixa.id,
                        dispositivoId = ESTE_APARELHO,
                        operadorId = caixa.operadorId,
                        daUnidade = false,
                        treinamento = caixa.treinamento,
                        abertoEm = caixa.abertoEm,
                        valorAbertura = caixa.valorAbertura,
                    )
                },
                outro?.let { caixa ->
                    CaixaAberto(
                        id = caixa.id,
                        dispositivoId = OUTRO_APARELHO,
                        operadorId = usuarioId,
                        daUnidade = false,
                        treinamento = false,
                        abertoEm = caixa.abertoEm,
                    )
                },
            )
        // The mode is fixed to OPERADOR, and the unit's modo_caixa is not consulted, unlike
        // daOperacao. combine emits only once both Flows have emitted at least once. Example: if
        // both caixas exist, the list is [aqui, outro] and training follows aqui. If only the
        // other device's caixa exists, training is false, because that caixa is built with
        // treinamento = false. It is also attributed to usuarioId, since its query was filtered by
        // that operator.
        CaixaDaOperacao(
            modo = ModoDoCaixa.OPERADOR,
            // O treinamento segue o primeiro caixa aberto encontrado.
            decisao = QueCaixaUsar.decidir(
                modo = ModoDoCaixa.OPERADOR,
                usuarioId = usuarioId,
                aparelhoId = ESTE_APARELHO,
                treinamento = caixas.firstOrNull()?.treinamento ?: false,
                caixas = caixas,
            ),
        )
    }
}
