package com.normetra.sync

import com.powersync.db.crud.CrudEntry
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Divide a fila de saída do SDK em lotes dentro dos limites de operações e de bytes.
 */
object LotesDeUpload {
    /** Máximo de operações por lote. */
    const val MAXIMO_DE_OPERACOES = 100

    /** Máximo de bytes do corpo de um lote. */
    const val MAXIMO_DE_BYTES = 1024 * 1024

    /**
     * The comma between elements of the compact JSON array.
     */
    private const val BYTES_DO_SEPARADOR = 1

    /**
     * O id de uma operação: a instância da fila seguida do clientId da entrada.
     */
    fun idDaOperacao(instancia: String, entrada: CrudEntry): String =
        "$instancia:${entrada.clientId}"

    /**
     * Fecha o lote aberto antes que um novo passe dos limites, mantendo a ordem de
     * entrada. Uma única operação que já passa do limite vai sozinha.
     */
    fun dividir(instancia: String, entradas: List<CrudEntry>): List<LoteDeUpload> {
        val lotes = mutableListOf<LoteEmMontagem>()
        for (entrada in entradas) {
            val operacao = operacao(idDaOperacao(instancia, entrada), entrada)
            val atual = lotes.lastOrNull()
            // Only the last batch is ever extended, so entries keep their queue order across
            // batches.
            if (atual != null && atual.cabe(operacao)) {
                atual.adicionar(entrada, operacao)
            } else {
                // A new batch always takes its first entry whatever its size, so an operation
                // above MAXIMO_DE_BYTES travels alone instead of being dropped.
                lotes.add(LoteEmMontagem(entrada, operacao))
            }
        }
        // An empty queue gives no batches.
        return lotes.map { LoteDeUpload(it.entradas, corpo(it.operacoes)) }
    }

    /** A mesma operação que entra no pedido, da mesma forma, em todo lugar que a usa. */
    fun operacao(clientOpId: String, entrada: CrudEntry): JsonObject = buildJsonObject {
        put("client_op_id", clientOpId)
        put("op", entrada.op.toJson())
        put("tabela", entrada.table)
        put("id", entrada.id)
        entrada.opData?.let { put("dados", it.jsonValues) }
    }

    fun corpo(operacoes: List<JsonObject>): JsonObject = buildJsonObject {
        put("operacoes", JsonArray(operacoes))
    }

    // O tamanho do envelope entra de verdade: rodar o mesmo builder já evita uma
    // constante desalinhada.
    private val bytesDoEnvelope = corpo(emptyList()).tamanho()

    private class LoteEmMontagem(entrada: CrudEntry, operacao: JsonObject) {
        val entradas = mutableListOf(entrada)
        val operacoes = mutableListOf(operacao)
        // Example: the empty envelope {"operacoes":[]} is 16 bytes, so a 200-byte operation starts
        // the batch at 216, and each later one adds 1 plus its own size.
        private var bytes = bytesDoEnvelope + operacao.tamanho()

        // The count test is strict, so a batch never exceeds 100 operations.
        fun cabe(operacao: JsonObject): Boolean =
            operacoes.size < MAXIMO_DE_OPERACOES &&
                bytes + BYTES_DO_SEPARADOR + operacao.tamanho() <= MAXIMO_DE_BYTES

        fun adicionar(entrada: CrudEntry, operacao: JsonObject) {
            entradas.add(entrada)
            operacoes.add(operacao)
            bytes += BYTES_DO_SEPARADOR + operacao.tamanho()
        }
    }

    /** Tamanho em bytes UTF-8, não em caracteres. */
    private fun JsonObject.tamanho(): Int = toString().encodeToByteArray().size
}
