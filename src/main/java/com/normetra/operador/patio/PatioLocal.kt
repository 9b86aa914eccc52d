package com.normetra.operador.patio

import com.normetra.dados.StatusDaEstadia
import com.normetra.dados.TipoDaEstadia
import com.normetra.dominio.Veiculo
import com.powersync.db.SqlCursor
import com.powersync.db.getLongOptional
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction
import com.normetra.dados.AberturaDeEstadia
import com.normetra.dados.TabelasDePrecoLocais
import com.normetra.operador.impressao.TicketDaEstadia
import com.powersync.PowerSyncDatabase
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Filtro SQL das estadias cujo status conta como no pátio: um `?` por status. */
internal val ESTADIA_NO_PATIO = "status IN (${StatusDaEstadia.NO_PATIO.joinToString { "?" }})"

/** Valores `status` que contam como moto no pátio, para os `?` de [ESTADIA_NO_PATIO]. */
val STATUS_NO_PATIO: List<String> = StatusDaEstadia.NO_PATIO.map { it.valor }

/**
 * Shared by both queries so estadiaDaLinha can map rows from either.
 */
private const val COLUNAS_DO_PATIO =
    "id, placa, numero_ticket, entrada_em, duplicada_de, dispositivo_entrada_id, status, treinamento, tipo, contrato_id"

/** Lê o pátio da unidade, mais recente primeiro. */
private val SQL_DO_PATIO = """
    SELECT $COLUNAS_DO_PATIO FROM estadias
    WHERE unidade_id = ? AND $ESTADIA_NO_PATIO
    ORDER BY entrada_em DESC
"""

/** Lê o pátio da unidade só do modo pedido (treinamento ou não), com a placa normalizada. */
private val SQL_DO_PATIO_DO_MODO = """
    SELECT $COLUNAS_DO_PATIO, placa_normalizada FROM estadias
    WHERE unidade_id = ? AND coalesce(treinamento, 0) = ? AND $ESTADIA_NO_PATIO
    ORDER BY entrada_em
"""

/**
 * Columns are read by name, so rows from either query work here. Only PAGA sets paga, and other
 * in-yard statuses leave it false.
 */
internal fun estadiaDaLinha(linha: SqlCursor) = EstadiaNoPatio(
    id = linha.getString("id"),
    placa = linha.getStringOptional("placa"),
    numeroTicket = linha.getStringOptional("numero_ticket"),
    entradaEm = linha.getString("entrada_em"),
    duplicadaDe = linha.getStringOptional("duplicada_de"),
    dispositivoEntradaId = linha.getStringOptional("dispositivo_entrada_id"),
    paga = linha.getString("status") == StatusDaEstadia.PAGA.valor,
    treinamento = linha.getLongOptional("treinamento") == EM_TREINAMENTO,
    mensalista = TipoDaEstadia.mensalista(linha.getStringOptional("tipo"), linha.getStringOptional("contrato_id")),
)

/**
 * Cada linha carrega a sua chave de placa, normalizada. Se `placa_normalizada` estiver nula,
 * usa a `placa` bruta.
 */
internal fun linhaDoPatio(linha: SqlCursor): LinhaDoPatio {
    // A row with neither column falls back to an empty key, and the result is normalized again so
    // both sources compare alike.
    val chave = linha.getStringOptional("placa_normalizada") ?: linha.getStringOptional("placa").orEmpty()
    return LinhaDoPatio(
        estadia = estadiaDaLinha(linha),
        placa = Veiculo.normalizarPlaca(chave),
    )
}

/** Os parâmetros da SQL_DO_PATIO_DO_MODO, na ordem em que os `?` aparecem. */
internal fun parametrosDoModo(unidadeId: String, treinamento: Boolean): List<Any?> =
    listOf(unidadeId, if (treinamento) EM_TREINAMENTO else FORA_DO_TREINAMENTO) + STATUS_NO_PATIO

/** As estadias do pátio cuja chave de placa é a de `placa`; placa vazia não casa com nada. */
internal fun List<LinhaDoPatio>.daPlaca(placa: String): List<EstadiaNoPatio> {
    // Checked inside the filter, so an empty key yields an empty list even when rows also have an
    // empty key.
    val chave = Veiculo.normalizarPlaca(placa)
    return filter { chave.isNotEmpty() && it.placa == chave }.map { it.estadia }
}

/** As estadias no pátio da unidade, no mesmo modo (treinamento ou não), com a mesma placa. */
fun mesmaPlacaNoPatio(
    tx: PowerSyncTransaction,
    placa: String,
    unidadeId: String,
    treinamento: Boolean,
): List<EstadiaNoPatio> = tx.getAll(
    sql = SQL_DO_PATIO_DO_MODO,
    parameters = parametrosDoModo(unidadeId, treinamento),
    mapper = ::linhaDoPatio,
).daPlaca(placa)

/**
 * Training is stored as 1 or 0, and null counts as not training, both in the SQL coalesce and in
 * estadiaDaLinha.
 */
private const val EM_TREINAMENTO = 1L
private const val FORA_DO_TREINAMENTO = 0L
private const val PLACA_JA_NO_PATIO = "A placa já está no pátio da unidade."

/**
 * O pátio lido e gravado na base local do PowerSync.
 */
class PatioLocal(
    private val banco: PowerSyncDatabase,
    private val agora: () -> Instant,
    internal val treinamento: () -> Boolean,
    private val assinar: (TicketDaEstadia) -> String?,
) : RegistroDeEntrada {

    private val tabelas = TabelasDePrecoLocais(banco)

    /** Estadias no pátio da unidade, só as do modo (treinamento ou não) atual. */
    fun estadias(unidadeId: String): Flow<List<EstadiaNoPatio>> =
        banco.watch(SQL_DO_PATIO, listOf(unidadeId) + STATUS_NO_PATIO, mapper = ::estadiaDaLinha)
            .map { lista ->
                val modo = treinamento()
                // The mode is read on each emission, so switching it only takes effect on the next
                // change in the data.
                lista.filter { it.treinamento == modo }
            }

    /** Estadias da placa no pátio da unidade, no modo atual. */
    suspend fun noPatio(placa: String, unidadeId: String): List<EstadiaNoPatio> =
        banco.getAll(SQL_DO_PATIO_DO_MODO, parametrosDoModo(unidadeId, treinamento()), ::linhaDoPatio).daPlaca(placa)

    /** A mesma consulta de [noPatio], observada. */
    fun observarNoPatio(placa: String, unidadeId: String): Flow<List<EstadiaNoPatio>> =
        banco.watch(SQL_DO_PATIO_DO_MODO, parametrosDoModo(unidadeId, treinamento()), mapper = ::linhaDoPatio)
            .map { it.daPlaca(placa) }

    override suspend fun registrar(
        placa: String,
        unidadeId: String,
        aparelhoId: Uuid,
        complemento: ComplementoDaEntrada,
    ): AberturaDeEstadia {
        // One instant serves as both the entry time and the moment used to pick the price table.
        val entrada = agora()
        // Training mode is read once so the duplicate check and the saved stay always use the same
        // mode.
        val troquinho = treinamento()
        val tipo = tipoDa(complemento)
        val base =
            AberturaDeEstadia.manual(
                placa = placa,
                unidadeId = unidadeId,
                aparelhoId = aparelhoId,
                entradaEm = entrada,
                vagaId = complemento.vaga?.id,
                tabelaPrecoVersaoId = tabelas.versaoParaGravarNaEntrada(unidadeId, entrada),
                marca = complemento.marca,
                modelo = complemento.modelo,
                cor = complemento.cor,
                categoriaVeiculoId = complemento.categoriaVeiculoId,
                treinamento = troquinho,
                contratoId = complemento.contrato?.contratoId,
                tipo = tipo,
                reservaId = complemento.reserva?.reservaId,
                origem = complemento.origem,
                baixaNaEntrada = tipo == TipoDaEstadia.MENSALISTA,
            )
        // The ticket is signed from base, before the signature is set, so the signed content never
        // includes the signature itself.
        val aberta = base.copy(qrAssinatura = assinar(TicketDaEstadia.da(base)))

        // A placa é checada e a estadia gravada na mesma transação.
        val presas =
            banco.writeTransaction { tx ->
                mesmaPlacaNoPatio(tx, aberta.placa, unidadeId, troquinho)
                    .also { if (it.isEmpty()) aberta.gravarNa(tx) }
            }
        // Thrown only after the transaction has returned, with nothing written, so a plate already
        // in the yard leaves no new stay behind.
        if (presas.isNotEmpty()) throw PlacaJaNoPatio(presas)
        return aberta
    }

    private fun tipoDa(complemento: ComplementoDaEntrada): TipoDaEstadia =
        when {
            // A monthly contract takes precedence over a reservation; a contract of any other type
            // falls through.
            complemento.contrato?.tipo == TipoDaEstadia.MENSALISTA -> TipoDaEstadia.MENSALISTA
            complemento.reserva != null -> TipoDaEstadia.RESERVA
            else -> TipoDaEstadia.AVULSO
        }
}
