/*
 * Builds the rows that a vehicle entry creates and writes them inside a single PowerSync
 * transaction. The `manual` factory normalizes the plate, generates the estadia id, ticket number
 * and pickup code, and creates a charge id only when payment is settled at entry. The constructor
 * checks the combinations of fields before anything is written. `gravarNa` writes in a fixed
 * order: it looks up the vehicle by the id derived from the plate, then inserts or updates the
 * vehicle, inserts the estadia, inserts the optional zero-value charge, and finally marks the
 * reservation. Each write reads its values from the column maps built from this same immutable
 * instance.
 */
package com.normetra.dados

import com.normetra.calculo.formatarDinheiro
import com.normetra.dominio.Veiculo
import com.normetra.ticket.Formato
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction
import kotlin.time.Instant
import kotlin.uuid.Uuid

private const val FALSO = 0
private const val VERDADEIRO = 1
private const val ORIGEM_ESTADIA = "estadia"
private const val RESERVA_UTILIZADA = "utilizada"

/**
 * JSON array with a single zero-valued `contrato` line at the `entrada` moment. It holds the same
 * text that `colunasDaCobrancaDaEntrada` writes inline as the `detalhamento`.
 */
internal const val DETALHAMENTO_DA_ENTRADA = """[{"linha":"contrato","valor":"0.00","momento":"entrada"}]"""

/**
 * Tudo o que nasce quando um veículo entra: as linhas de `veiculos`, `estadias` e, quando o
 * mensalista paga na entrada, `cobrancas`.
 */
data class AberturaDeEstadia(
    val estadiaId: Uuid,
    val unidadeId: String,
    val placa: String,
    val numeroTicket: String,
    val codigoRetirada: String,
    val entradaEm: Instant,
    val aparelhoId: Uuid,
    val vagaId: String? = null,
    val tabelaPrecoVersaoId: String? = null,
    val marca: String? = null,
    val modelo: String? = null,
    val cor: String? = null,
    val categoriaVeiculoId: String? = null,
    val treinamento: Boolean = false,
    val contratoId: String? = null,
    val tipo: TipoDaEstadia = TipoDaEstadia.AVULSO,
    val reservaId: String? = null,
    val qrAssinatura: String? = null,
    val origem: OrigemDaEntrada = OrigemDaEntrada.MANUAL,
    /** Presente só quando há baixa na entrada. */
    val cobrancaDaEntradaId: Uuid? = null,
) {
    /**
     * Whether there is settlement at entry depends only on the presence of the charge id. Because
     * of the rule in `init`, a true value implies a monthly customer with a contract.
     */
    val baixaNaEntrada: Boolean get() = cobrancaDaEntradaId != null
    /**
     * Computed from the plate on every access. `gravarNa` uses this id to find out whether the
     * vehicle already exists.
     */
    val veiculoId: Uuid get() = Veiculo.id(placa)

    init {
        // For example, `modelo = "X"` with `marca = null` throws `IllegalArgumentException` at
        // construction, before any SQL runs.
        require(modelo == null || marca != null) { "modelo sem marca: o banco recusa (modelo_fora_do_catalogo)" }
        // A baixa na entrada só nasce do mensalista com o contrato.
        require(cobrancaDaEntradaId == null || (tipo == TipoDaEstadia.MENSALISTA && contratoId != null)) {
            "baixa na entrada só do mensalista com o contrato: o backend recusa (dados_invalidos)"
        }
    }

    /**
     * The same plate fills both `placa` and `placa_normalizada`. When the instance comes from
     * `manual`, that plate is already normalized.
     */
    fun colunasDoVeiculo(): Map<String, Any?> = mapOf(
        "id" to veiculoId.toString(),
        "placa" to placa,
        "placa_normalizada" to placa,
        "marca" to marca,
        "modelo" to modelo,
        "cor" to cor,
        "categoria_veiculo_id" to categoriaVeiculoId,
    )

    /**
     * `status` becomes PAGA when there is settlement at entry and ABERTA otherwise. The booleans
     * are stored as 1/0, and `ticket_perdido` always starts at 0.
     */
    fun colunasDaEstadia(): Map<String, Any?> = mapOf(
        "id" to estadiaId.toString(),
        "unidade_id" to unidadeId,
        "numero_ticket" to numeroTicket,
        "codigo_retirada" to codigoRetirada,
        "veiculo_id" to veiculoId.toString(),
        "placa" to placa,
        "placa_normalizada" to placa,
        "tipo" to tipo.valor,
        "entrada_em" to Timestamptz.escrever(entradaEm),
        "origem_entrada" to origem.valor,
        "dispositivo_entrada_id" to aparelhoId.toString(),
        "status" to (if (baixaNaEntrada) StatusDaEstadia.PAGA else StatusDaEstadia.ABERTA).valor,
        "ticket_perdido" to 0,
        "treinamento" to (if (treinamento) 1 else 0),
        "vaga_id" to vagaId,
        "tabela_preco_versao_id" to tabelaPrecoVersaoId,
        "categoria_veiculo_id" to categoriaVeiculoId,
        "contrato_id" to contratoId,
        "reserva_id" to reservaId,
        "qr_assinatura" to qrAssinatura,
    )

    /** A cobrança zerada da baixa na entrada; `null` quando não há baixa. */
    fun colunasDaCobrancaDaEntrada(): Map<String, Any?>? {
        // Without a charge id there is no charge row, and `gravarNa` skips that insert.
        val id = cobrancaDaEntradaId ?: return null
        // All four amounts receive this same zeroed value, so the total adds up and nothing is
        // owed at checkout.
        val zero = formatarDinheiro(0L)
        return mapOf(
            "id" to id.toString(),
            "unidade_id" to unidadeId,
            "origem" to "estadia",
            "estadia_id" to estadiaId.toString(),
            "valor_bruto" to zero,
            "valor_descontos" to zero,
            "valor_acrescimos" to zero,
            "valor_total" to zero,
            "calculada_em" to Timestamptz.escrever(entradaEm),
            "tabela_preco_versao_id" to tabelaPrecoVersaoId,
            "treinamento" to (if (treinamento) 1 else 0),
            "detalhamento" to "[{\"linha\":\"contrato\",\"valor\":\"0.00\",\"momento\":\"entrada\"}]",
        )
    }

    /** Insere o veículo se a placa é nova, senão atualiza só o que mudou; depois a estadia e a cobrança. */
    fun gravarNa(tx: PowerSyncTransaction) {
        // Reads the descriptive columns of the existing vehicle as text. The result is `null` when
        // no row has this id.
        val conhecido = tx.getOptional(
            "SELECT ${COLUNAS_DESCRITIVAS.joinToString()} FROM veiculos WHERE id = ?",
            listOf(veiculoId.toString()),
        ) { linha -> COLUNAS_DESCRITIVAS.associateWith { linha.getStringOptional(it) } }
        // A new plate inserts every column. A known plate goes through `mudancasDoVeiculo` so that
        // it only overwrites what changed.
        if (conhecido == null) inserir(tx, "veiculos", colunasDoVeiculo())
        else atualizarVeiculo(tx, mudancasDoVeiculo(conhecido))
        // The estadia is written after the vehicle, and both use the same `veiculoId`.
        inserir(tx, "estadias", colunasDaEstadia())
        colunasDaCobrancaDaEntrada()?.let { inserir(tx, "cobrancas", it) }
        // Marca a reserva como utilizada por esta estadia.
        if (reservaId != null) {
            // The arguments follow the placeholder order: status, then estadia id, then
            // reservation id.
            tx.execute(SQL_RESERVA_UTILIZADA, listOf("utilizada", estadiaId.toString(), reservaId))
        }
    }

    /**
     * Só entra o que a entrada trouxe e que o banco conhece diferente.
     */
    private fun mudancasDoVeiculo(atual: Map<String, String?>): Map<String, Any?> = buildMap {
        // Marca and modelo always travel together, so a null modelo clears the stored one. For
        // example, stored A/B and entry A/null: marca is dropped because it is equal, but modelo
        // null differs from "B", so the update sets modelo to NULL.
        if (marca != null) {
            put("marca", marca)
            put("modelo", modelo)
        }
        // A null color or category means it was not provided, and the stored value is kept.
        if (cor != null) put("cor", cor)
        if (categoriaVeiculoId != null) put("categoria_veiculo_id", categoriaVeiculoId)
    }.filterNot { (coluna, valor) -> atual[coluna] == valor }

    private fun atualizarVeiculo(tx: PowerSyncTransaction, mudancas: Map<String, Any?>) {
        // When nothing differs, no UPDATE is issued.
        if (mudancas.isEmpty()) return
        // Placeholders and values follow the same map order: `buildMap` and `filterNot` preserve
        // insertion order. The id goes last because it binds to the WHERE clause.
        tx.execute(
            "UPDATE veiculos SET ${mudancas.keys.joinToString { "$it = ?" }} WHERE id = ?",
            mudancas.values.toList() + veiculoId.toString(),
        )
    }

    /**
     * Table and column names are interpolated into the text, while the values are bound with one
     * `?` per column, in the map's order.
     */
    private fun inserir(tx: PowerSyncTransaction, tabela: String, colunas: Map<String, Any?>) {
        tx.execute(
            "INSERT INTO $tabela (${colunas.keys.joinToString()}) VALUES (${colunas.keys.joinToString { "?" }})",
            colunas.values.toList(),
        )
    }

    companion object {
        /**
         * The order of this list defines both the SELECT columns and the keys of the map that
         * `mudancasDoVeiculo` compares against.
         */
        private val COLUNAS_DESCRITIVAS =
            listOf("marca", "modelo", "cor", "categoria_veiculo_id")

        /**
         * Shared by every estadia that comes from a reservation. It ties the reservation to the
         * estadia and changes its status in one statement.
         */
        private const val SQL_RESERVA_UTILIZADA =
            "UPDATE reservas SET status = ?, estadia_id = ? WHERE id = ?"

        /**
         * A entrada manual: placa normalizada, número do ticket e código de retirada gerados.
         */
        fun manual(
            placa: String,
            unidadeId: String,
            aparelhoId: Uuid,
            entradaEm: Instant,
            vagaId: String? = null,
            tabelaPrecoVersaoId: String? = null,
            marca: String? = null,
            modelo: String? = null,
            cor: String? = null,
            categoriaVeiculoId: String? = null,
            treinamento: Boolean = false,
            contratoId: String? = null,
            tipo: TipoDaEstadia = TipoDaEstadia.AVULSO,
            reservaId: String? = null,
            origem: OrigemDaEntrada = OrigemDaEntrada.MANUAL,
            baixaNaEntrada: Boolean = false,
        ): AberturaDeEstadia = AberturaDeEstadia(
            estadiaId = Uuid.generateV7(),
            unidadeId = unidadeId,
            placa = Veiculo.normalizarPlaca(placa),
            numeroTicket = Formato.NUMERO_TICKET.gerar(),
            codigoRetirada = Formato.CODIGO_RETIRADA.gerar(),
            entradaEm = entradaEm,
            aparelhoId = aparelhoId,
            vagaId = vagaId,
            tabelaPrecoVersaoId = tabelaPrecoVersaoId,
            marca = marca,
            modelo = modelo,
            cor = cor,
            categoriaVeiculoId = categoriaVeiculoId,
            treinamento = treinamento,
            contratoId = contratoId,
            tipo = tipo,
            reservaId = reservaId,
            origem = origem,
            // Baixa na entrada: o id da cobrança nasce aqui.
            cobrancaDaEntradaId = if (baixaNaEntrada) Uuid.generateV7() else null,
        )
    }

}
