package com.normetra.dados

import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getLongOptional
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private const val TIPO_RETIRADA = "retirada"

// os valores dos status de pedido que ainda estão em andamento
internal val VALORES_EM_ANDAMENTO = StatusDoPedido.EM_ANDAMENTO.map { it.valor }

// os valores dos status de estadia em que o veículo ainda está no pátio
internal val VALORES_NO_PATIO = StatusDaEstadia.NO_PATIO.map { it.valor }

// um marcador "?" por valor, para o IN das consultas
private val EM_ANDAMENTO = VALORES_EM_ANDAMENTO.joinToString { "?" }

/**
 * The placeholder count equals the list size, e.g. three statuses give "?, ?, ?".
 */
private val NO_PATIO = VALORES_NO_PATIO.joinToString { "?" }

private const val PRIMEIRA_VERSAO = 1

private const val PRIORIDADE_NORMAL = 0

private const val SEM_REATRIBUICAO = 0

private const val EM_TREINAMENTO = 1L // coluna booleana: verdadeiro é o inteiro 1

/**
 * The LEFT JOIN keeps a request whose stay row is missing, and its placa then comes back null.
 * Bind the unit id first, then each VALORES_EM_ANDAMENTO value in order.
 */
internal val SQL_FILA = """
    SELECT p.id, p.estadia_id, e.placa, p.status, p.prioridade, p.solicitado_em, p.aceito_por, p.versao,
        p.atribuido_a, p.updated_at, p.treinamento
    FROM pedidos_retirada p LEFT JOIN estadias e ON e.id = p.estadia_id
    WHERE p.unidade_id = ? AND p.status IN ($EM_ANDAMENTO)
"""

internal val SQL_ESTADIA_NO_PATIO =
    "SELECT unidade_id, treinamento FROM estadias WHERE id = ? AND status IN ($NO_PATIO)"

internal val SQL_PEDIDO_EM_ANDAMENTO =
    "SELECT id FROM pedidos_retirada WHERE estadia_id = ? AND status IN ($EM_ANDAMENTO)"

private const val SQL_PEDIDO = "SELECT status, versao FROM pedidos_retirada WHERE id = ?"

/**
 * As regras do ciclo de um pedido de retirada, gravadas no banco.
 *
 * Uma estadia tem só um pedido em andamento por vez, o aceite confere a
 * versão vista e só valem as mudanças de status previstas.
 */
class FilaDeRetirada internal constructor(private val banco: PowerSyncDatabase) {

    /** A fila viva da unidade, do pedido mais antigo para o mais novo. */
    fun observar(unidadeId: String): Flow<List<PedidoNaFila>> =
        banco.watch(SQL_FILA, listOf(unidadeId) + VALORES_EM_ANDAMENTO) { cursor ->
            listOfNotNull(cursor.pedidoNaFila())
        }.map { linhas -> linhas.flatten().sortedBy { it.solicitadoEm } }

    /**
     * Solicita a retirada de uma estadia do pátio. Só passa com a estadia no
     * pátio e sem outro pedido em andamento para ela.
     */
    suspend fun solicitar(
        estadiaId: String,
        solicitadoPor: String,
        agora: Instant,
        origem: OrigemDoPedido = OrigemDoPedido.BALCAO,
        pedidoId: Uuid = Uuid.generateV7(),
    ): SolicitacaoDeRetirada = banco.writeTransaction { tx ->
        val estadia = tx.getOptional(SQL_ESTADIA_NO_PATIO, listOf(estadiaId) + VALORES_NO_PATIO) {
            // treinamento is kept as the stored number and copied into the pedido as is.
            EstadiaDoPedido(unidadeId = it.getString("unidade_id"), treinamento = it.getLong("treinamento"))
        } ?: return@writeTransaction SolicitacaoDeRetirada.EstadiaForaDoPatio
        // The check and the insert run in the same write transaction, so a second pedido in
        // progress is refused before anything is written.
        if (tx.temPedidoEmAndamento(estadiaId)) return@writeTransaction SolicitacaoDeRetirada.PedidoEmAberto
        // A new pedido always starts at versao 1 with zero prioridade and zero reatribuicoes.
        val colunas = mapOf(
            "id" to pedidoId.toString(),
            "unidade_id" to estadia.unidadeId,
            "estadia_id" to estadiaId,
            "tipo" to "retirada",
            "origem" to origem.valor,
            "prioridade" to 0,
            "status" to StatusDoPedido.SOLICITADO.valor,
            "solicitado_por" to solicitadoPor,
            "solicitado_em" to Timestamptz.escrever(agora),
            "reatribuicoes" to 0,
            "versao" to 1,
            "treinamento" to estadia.treinamento,
        )
        // The values are bound positionally and follow the key order of colunas, which mapOf
        // keeps.
        tx.execute(
            "INSERT INTO pedidos_retirada (${colunas.keys.joinToString()}) " +
                "VALUES (${colunas.keys.joinToString { "?" }})",
            colunas.values.toList(),
        )
        SolicitacaoDeRetirada.Solicitado(pedidoId.toString())
    }

    /**
     * O operador pega o pedido. Só vale se a versão vista for a atual e se a
     * mudança de status for permitida.
     */
    suspend fun aceitar(pedidoId: String, versao: Int, usuarioId: String, agora: Instant): MudancaDoPedido =
        mudar(pedidoId, StatusDoPedido.ACEITO, agora, mapOf("aceito_por" to usuarioId), versao)

    suspend fun aCaminho(pedidoId: String, agora: Instant): MudancaDoPedido =
        mudar(pedidoId, StatusDoPedido.A_CAMINHO, agora)

    suspend fun pronto(pedidoId: String, agora: Instant): MudancaDoPedido =
        mudar(pedidoId, StatusDoPedido.PRONTO, agora)

    /**
     * Confirma a entrega com a validação feita e quem a fez.
     * [entregaSemPagamentoAutorizadaPor], quando houver, registra quem
     * autorizou a entrega sem pagamento.
     */
    suspend fun entregar(
        pedidoId: String,
        validacao: ValidacaoDaEntrega,
        usuarioId: String,
        agora: Instant,
        entregaSemPagamentoAutorizadaPor: String? = null,
    ): MudancaDoPedido = mudar(
        pedidoId,
        StatusDoPedido.ENTREGUE,
        agora,
        mapOf(
            "validacao_entrega" to validacao.valor,
            "validado_por" to usuarioId,
        ) + listOfNotNull(entregaSemPagamentoAutorizadaPor?.let { "entrega_sem_pagamento_autorizada_por" to it }),
    )

    suspend fun cancelar(pedidoId: String, agora: Instant): MudancaDoPedido =
        mudar(pedidoId, StatusDoPedido.CANCELADO, agora)

    private suspend fun mudar(
        pedidoId: String,
        para: StatusDoPedido,
        agora: Instant,
        outrasColunas: Map<String, Any?> = emptyMap(),
        versaoVista: Int? = null,
    ): MudancaDoPedido = banco.writeTransaction { tx ->
        val atual = tx.getOptional("SELECT status, versao FROM pedidos_retirada WHERE id = ?", listOf(pedidoId)) {
            EstadoDoPedido(
                status = StatusDoPedido.doValor(it.getString("status")),
                versao = it.getLong("versao").toInt(),
            )
        } ?: return@writeTransaction MudancaDoPedido.PEDIDO_DESCONHECIDO
        // Only aceitar passes a version. For the other changes a null skips this check, so they
        // succeed whatever versao the row has.
        if (versaoVista != null && versaoVista != atual.versao) {
            return@writeTransaction MudancaDoPedido.VERSAO_DIFERENTE
        }
        // The version is checked first, so a stale view reports VERSAO_DIFERENTE even when the
        // transition would also be invalid.
        if (!atual.status.podeIrPara(para)) return@writeTransaction MudancaDoPedido.TRANSICAO_INVALIDA
        // Each status stamps its own time column. outrasColunas is added last, so a repeated key
        // takes its value from there.
        val colunas: Map<String, Any?> = mapOf(
            "status" to para.valor,
            para.colunaDaHora to Timestamptz.escrever(agora),
        ) + outrasColunas
        // The column names come from fixed keys only, and the values are bound in the same order
        // as the keys. versao goes up by one on every change, so anyone still holding the old
        // number is refused a later aceitar.
        tx.execute(
            "UPDATE pedidos_retirada SET " +
                colunas.keys.joinToString { "$it = ?" } +
                ", versao = versao + 1 WHERE id = ?",
            colunas.values.toList() + pedidoId,
        )
        MudancaDoPedido.FEITA
    }

    private fun PowerSyncTransaction.temPedidoEmAndamento(estadiaId: String): Boolean =
        getOptional(SQL_PEDIDO_EM_ANDAMENTO, listOf(estadiaId) + VALORES_EM_ANDAMENTO) { it.getString("id") } != null

    private fun SqlCursor.pedidoNaFila(): PedidoNaFila? {
        // A row whose solicitado_em cannot be read returns null and is left out of the queue,
        // because the ordering needs that time.
        val solicitadoEm = Timestamptz.ler(getString("solicitado_em")) ?: return null
        return PedidoNaFila(
            id = getString("id"),
            estadiaId = getString("estadia_id"),
            placa = getStringOptional("placa"),
            status = StatusDoPedido.doValor(getString("status")),
            prioridade = getLong("prioridade").toInt(),
            solicitadoEm = solicitadoEm,
            aceitoPor = getStringOptional("aceito_por"),
            versao = getLong("versao").toInt(),
            atribuidoA = getStringOptional("atribuido_a"),
            atualizadoEm = getStringOptional("updated_at")?.let { Timestamptz.ler(it) },
            treinamento = getLongOptional("treinamento") == 1L,
        )
    }

    private class EstadiaDoPedido(val unidadeId: String, val treinamento: Long)

    private class EstadoDoPedido(val status: StatusDoPedido, val versao: Int)
}
