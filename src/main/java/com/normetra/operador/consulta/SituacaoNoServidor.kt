/*
 * Asks the server for a stay's status within a time limit and turns the answer into a
 * SituacaoDaEstadia. buscar runs pedir inside withTimeoutOrNull, and pedir turns call failures
 * into null. A 200 body then goes to lida, which parses the JSON and builds the result, including
 * a nested EstadiaValida, through the JsonObject helpers. A timeout, a failed call or a body of
 * the wrong shape all end as SemResposta.
 */
package com.normetra.operador.consulta

import com.normetra.dados.Timestamptz
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.RespostaDaApi
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Consulta a situação da estadia no servidor.
 *
 * Devolve [SituacaoDaEstadia.SemResposta] quando não houve resposta confiável: prazo esgotado,
 * falha na chamada ou corpo fora do contrato.
 */
class SituacaoNoServidor(
    private val api: ClienteDaApi,
    private val unidadeId: String,
    private val aparelhoId: String,
    private val prazo: Duration = PRAZO_DA_SITUACAO,
) {

    suspend fun buscar(estadiaId: String): SituacaoDaEstadia =
        when (val resposta = withTimeoutOrNull(prazo) { pedir(estadiaId) }) {
            null -> SituacaoDaEstadia.SemResposta
            else -> when {
                // A 200 whose body lida rejects counts as no answer, not as an unknown stay.
                resposta.status == 200 -> lida(resposta.corpo) ?: SituacaoDaEstadia.SemResposta
                // 404 com o erro do contrato: esta unidade não conhece o QR.
                resposta.status == 404 && resposta.erro == "estadia_desconhecida" -> SituacaoDaEstadia.Desconhecida
                // Qualquer outro status, inclusive 404 sem o erro do contrato, é "não consegui
                // verificar", não "não existe".
                else -> SituacaoDaEstadia.SemResposta
            }
        }

    private suspend fun pedir(estadiaId: String): RespostaDaApi? =
        try {
            api.get(
                listOf("v1", "unidades", unidadeId, "estadias", estadiaId, "situacao"),
                cabecalhos = mapOf("X-Normetra-Dispositivo" to aparelhoId),
            )
        } catch (e: CancellationException) {
            // withTimeoutOrNull signals expiry with a TimeoutCancellationException, which is a
            // CancellationException. Rethrowing it before the generic catch lets the timeout yield
            // null and keeps outer cancellation working.
            throw e
        } catch (e: Exception) {
            null
        }

    private fun lida(corpo: String): SituacaoDaEstadia? =
        try {
            // Parse errors and a non-object root raise IllegalArgumentException, since the
            // serialization exception extends it, and the catch below turns them into null.
            val estadia = Json.parseToJsonElement(corpo).jsonObject
            SituacaoDaEstadia.peloStatus(
                status = estadia.texto("status"),
                numeroTicket = estadia.opcional("numero_ticket"),
                saidaEm = estadia.opcional("saida_em")?.instante(),
                motivo = estadia.opcional("motivo_cancelamento"),
                valida = when (val valida = estadia.getValue("valida")) {
                    is JsonObject -> valida.valida()
                    // An explicit null gives no EstadiaValida. A missing key makes getValue throw
                    // NoSuchElementException, and any primitive or array is rejected.
                    JsonNull -> null
                    else -> throw IllegalArgumentException("valida fora do contrato")
                },
            )
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: NoSuchElementException) {
            // Chave ausente quando o campo deveria vir nulo: contrato furado.
            null
        }

    private fun JsonObject.valida() = EstadiaValida(
        estadiaId = texto("estadia_id"),
        numeroTicket = opcional("numero_ticket"),
        placa = opcional("placa"),
        status = texto("status"),
        entradaEm = texto("entrada_em").instante(),
        saidaEm = opcional("saida_em")?.instante(),
    )

    private fun String.instante(): Instant =
        Timestamptz.ler(this) ?: throw IllegalArgumentException("data fora do formato")

    private fun JsonObject.texto(nome: String): String =
        opcional(nome) ?: throw IllegalArgumentException("$nome ausente")

    /**
     * The key must be present: {"placa": null} gives null, a missing key throws
     * NoSuchElementException, and an object or array value makes jsonPrimitive throw
     * IllegalArgumentException.
     */
    private fun JsonObject.opcional(nome: String): String? =
        getValue(nome).jsonPrimitive.contentOrNull
}
