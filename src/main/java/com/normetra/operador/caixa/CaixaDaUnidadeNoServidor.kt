/*
 * Opens the unit's till and asks who opened it by calling the server, and turns network failures,
 * a lost login and server refusals into results ready to show. abrir posts the opening float and
 * training flag under the unit's path. A success status gives Aberta. Any other status becomes a
 * message, taken from RECUSAS_DA_ABERTURA or else from MensagensDaEntrada.doErro. quemAbriu
 * fetches the operation's till and reads it in quemAbriuNa, giving null on every failure. Both
 * calls send the device id header built by cabecalhos.
 */
package com.normetra.operador.caixa

import com.normetra.calculo.formatarDinheiro
import com.normetra.operador.sessao.MensagensDaEntrada
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.RespostaDaApi
import com.normetra.sync.SemUsuarioLogado
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

const val ABRIR_CAIXA_DA_UNIDADE_PRECISA_DE_INTERNET =
    "Abrir o caixa da unidade precisa de internet."

/**
 * Mensagens para os códigos de recusa da abertura que o servidor devolve.
 * Códigos que não estão aqui são traduzidos por [MensagensDaEntrada.doErro].
 */
internal val RECUSAS_DA_ABERTURA = mapOf(
    "caixa_ja_aberto" to "O caixa da unidade já foi aberto neste modo. " +
        "Ele aparece aqui quando o aparelho sincronizar.",
    "unidade_sem_caixa" to "Esta unidade funciona sem caixa: " +
        "não há caixa para abrir.",
)

/**
 * Abre e consulta o caixa da unidade pelo servidor.
 *
 * Sem internet, não há abertura: a recusa diz que é preciso estar online.
 */
class CaixaDaUnidadeNoServidor(
    private val api: ClienteDaApi,
    private val unidadeId: String,
    private val aparelhoId: String,
) : CaixaDaUnidadeOnline {
    override suspend fun abrir(
        fundoDeTroco: Long,
        treinamento: Boolean,
    ): AberturaDoCaixaDaUnidade {
        val resposta =
            try {
                api.post(
                    caminho = caminho("caixas"),
                    corpo =
                        buildJsonObject {
                            put("valor_abertura", formatarDinheiro(fundoDeTroco))
                            put("treinamento", treinamento)
                        },
                    cabecalhos = cabecalhos,
                )
            } catch (_: IOException) {
                // An I/O failure is taken to mean the device is offline, so the refusal asks for
                // internet.
                return AberturaDoCaixaDaUnidade.Recusada(ABRIR_CAIXA_DA_UNIDADE_PRECISA_DE_INTERNET)
            } catch (_: SemUsuarioLogado) {
                return AberturaDoCaixaDaUnidade.Recusada("Sessão encerrada. Entre de novo.")
            }
        // Any 2xx status counts as opened, and the response body is not read.
        if (HttpStatusCode.fromValue(resposta.status).isSuccess()) return AberturaDoCaixaDaUnidade.Aberta
        // Known refusal codes use the local text first; any other code falls back to the shared
        // error translation.
        val doServidor =
            RECUSAS_DA_ABERTURA[resposta.erro]
                ?: MensagensDaEntrada.doErro(resposta.erro)
        return AberturaDoCaixaDaUnidade.Recusada(doServidor)
    }

    override suspend fun quemAbriu(treinamento: Boolean): QuemAbriuOCaixa? {
        // The training parameter is sent only in training mode; otherwise the query is empty.
        val query = if (treinamento) mapOf("treinamento" to "true") else emptyMap()
        val resposta =
            try {
                api.get(caminho = caminho("caixa-da-operacao"), consulta = query, cabecalhos = cabecalhos)
            } catch (_: IOException) {
                // A network failure or a lost session gives the same null as any other unknown
                // answer.
                return null
            } catch (_: SemUsuarioLogado) {
                return null
            }
        return quemAbriuNa(resposta)
    }

    private val cabecalhos: Map<String, String>
        get() = mapOf("X-Normetra-Dispositivo" to aparelhoId)

    private fun caminho(sufixo: String): List<String> = listOf("v1", "unidades", unidadeId, sufixo)

    private fun quemAbriuNa(resposta: RespostaDaApi): QuemAbriuOCaixa? {
        if (!HttpStatusCode.fromValue(resposta.status).isSuccess()) return null
        return try {
            // A missing or non-object "caixa" gives null rather than an error.
            val caixa =
                Json.parseToJsonElement(resposta.corpo)
                    .jsonObject["caixa"] as? JsonObject
                    ?: return null
            // A JSON null name gives null. A missing "operador_nome" or "id" key makes getValue
            // throw, which is caught below.
            val nome = caixa.getValue("operador_nome").jsonPrimitive.contentOrNull ?: return null
            QuemAbriuOCaixa(
                caixaId = caixa.getValue("id").jsonPrimitive.content,
                nome = nome,
            )
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: NoSuchElementException) {
            null
        }
    }
}
