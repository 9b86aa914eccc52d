package com.normetra.operador.servico

import com.normetra.calculo.formatarDinheiro
import com.normetra.dados.Timestamptz
import com.normetra.operador.patio.STATUS_NO_PATIO
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import kotlinx.coroutines.flow.Flow
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * A leitura e a escrita dos serviços de uma estadia, local-first.
 */
class ServicosLocais(
    private val banco: PowerSyncDatabase,
    private val unidadeId: String,
) : LancamentosDeServico {

    /**
     * O que esta unidade oferece agora, reativo à sync: os dela (unidade_id) e os do tenant
     * (unidade_id NULL), em ordem de nome.
     */
    fun catalogo(): Flow<List<ServicoDoCatalogo>> =
        banco.watch(SQL_DO_CATALOGO, listOf(unidadeId)) { catalogado(it) }

    /**
     * Os lançamentos ATIVOS da estadia, reativos à sync — os cancelados ficam de fora.
     */
    fun daEstadia(estadiaId: String): Flow<List<ServicoLancado>> =
        banco.watch(SQL_DOS_LANCADOS, listOf(estadiaId)) { lancado(it) }

    /**
     * Lança um serviço na diária. Cada recusa marca a sua razão — quem atende nunca fica
     * diante de um "não foi" mudo.
     */
    override suspend fun lancar(
        estadiaId: String,
        servicoId: String,
        quantidade: QuantidadeDoServico,
        agora: Instant,
    ): ResultadoDoLancamento = banco.writeTransaction { tx ->
        val estadia = tx.getOptional(SQL_DA_ESTADIA, listOf(estadiaId, unidadeId)) {
            // The stay's training flag is copied onto the new row, so the entry is marked the same
            // way as its stay.
            EstadiaDoLancamento(it.getString("status"), it.getLong("treinamento"))
        }
        // This finds only active, undeleted services of this unit or the tenant. A service removed
        // after the list was shown gives ServicoIndisponivel.
        val servico = tx.getOptional(SQL_DO_SERVICO, listOf(servicoId, unidadeId), ::catalogado)
        val totalDaLinha = servico?.let { quantidade.total(it.preco) }
        when {
            // The stay query also filters by unit, so a stay from another unit reads as unknown
            // here.
            estadia == null -> ResultadoDoLancamento.EstadiaDesconhecida
            estadia.status !in STATUS_NO_PATIO -> ResultadoDoLancamento.ForaDoPatio
            servico == null -> ResultadoDoLancamento.ServicoIndisponivel
            // A quantidade cuja conta não cabe em inteiro: recusar é mais honesto do que
            // entrar com um valor que não é o valor.
            totalDaLinha == null -> ResultadoDoLancamento.ValorGrandeDemais
            else -> {
                // Version 7 UUIDs are time-ordered, so the id tie-break in the list query roughly
                // follows launch order.
                val id = Uuid.generateV7().toString()
                // O snapshot: quantidade, unitário e total são gravados como o caixa viu.
                tx.execute(
                    "INSERT INTO estadia_servicos (id, estadia_id, unidade_id, servico_id, " +
                        "quantidade, valor_unitario, valor_total, status,\n" +
                        "                           solicitado_em, " +
                        "treinamento) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    listOf(
                        id,
                        estadiaId,
                        unidadeId,
                        servicoId,
                        quantidade.texto,
                        formatarDinheiro(servico.preco),
                        formatarDinheiro(totalDaLinha),
                        SOLICITADO,
                        Timestamptz.escrever(agora),
                        estadia.treinamento,
                    ),
                )
                // The result is built from values already in hand. It matches what
                // SQL_DOS_LANCADOS would read back, without a second query.
                ResultadoDoLancamento.Lancado(
                    ServicoLancado(
                        id,
                        servicoId,
                        servico.nome,
                        servico.unidadeMedida,
                        quantidade.texto,
                        servico.preco,
                        totalDaLinha,
                    ),
                )
            }
        }
    }
}
