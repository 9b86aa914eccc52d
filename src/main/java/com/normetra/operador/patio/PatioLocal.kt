package com.normetra.operador.patio

import com.normetra.dados.StatusDaEstadia
import com.normetra.dados.TipoDaEstadia
import com.normetra.dominio.Veiculo
import com.powersync.db.SqlCursor
import com.powersync.db.getLongOptional
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction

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
    tipo = TipoDaEstadia.mensalista(linha.getStringOptional("tipo"), linha.getStringOptional("contrato_id")),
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
fun PowerSyncTransaction.mesmaPlacaNoPatio(
    placa: String,
    unidadeId: String,
    treinamento: Boolean,
): List<EstadiaNoPatio> = getAll(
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
