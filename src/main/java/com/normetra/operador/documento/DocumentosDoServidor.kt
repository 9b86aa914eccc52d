package com.normetra.operador.documento

import com.normetra.operador.sessao.MensagensDaEntrada
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.RespostaDaApi
import com.normetra.sync.SemUsuarioLogado
import com.normetra.ticket.DocumentoEmJson
import com.normetra.ticket.DocumentoGenerico
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Lê do servidor os documentos de impressão desta unidade e devolve as vias já
 * separadas, prontas para ir até a impressora.
 *
 * A leitura é um GET que leva o aparelho no cabeçalho `X-Normetra-Dispositivo`.
 * Falha de rede, sessão encerrada, recusa do servidor e página ou documento fora do
 * formato viram [BuscaDoDocumento.Indisponivel], nunca exceção.
 */
class DocumentosDoServidor(
    private val api: ClienteDaApi,
    private val unidadeId: String,
    private val aparelhoId: String,
) {
    /**
     * O relatório do dia desta unidade. Com `treinamento = true` a busca leva
     * `treinamento=true` na consulta.
     */
    suspend fun relatorioDoDia(treinamento: Boolean): BuscaDoDocumento =
        buscar(
            caminho = listOf("relatorio-do-dia"),
            consulta = if (treinamento) mapOf("treinamento" to "true") else emptyMap(),
            textos = DO_RELATORIO,
            documentos = { listOf(it.getValue("documento")) },
        )

    /** O comprovante de um caixa, uma entrada por via. */
    suspend fun comprovanteDoCaixa(caixaId: String): BuscaDoDocumento =
        buscar(
            caminho = listOf("caixas", caixaId, "comprovante"),
            consulta = emptyMap(),
            textos = DO_COMPROVANTE,
            documentos = ::vias,
        )

    /**
     * Igual a [comprovanteDoCaixa], mas se alguma via ainda é a posição do caixa, o
     * fechamento não chegou ao servidor e a busca responde [AINDA_SEM_SINCRONIZAR].
     */
    suspend fun comprovanteDoFechamento(caixaId: String): BuscaDoDocumento =
        when (val busca = comprovanteDoCaixa(caixaId)) {
            is BuscaDoDocumento.Achado ->
                if (busca.vias.any { via -> via.descricao.startsWith(DESCRICAO_DA_POSICAO) }) {
                    // A via still described as the caixa's position means the closing has not
                    // reached the server yet, so the caller gets the same text as for an unknown
                    // caixa.
                    BuscaDoDocumento.Indisponivel(AINDA_SEM_SINCRONIZAR)
                } else {
                    busca
                }
            else -> busca
        }

    /** O comprovante de um movimento de caixa. */
    suspend fun comprovanteDoMovimento(movimentoId: String): BuscaDoDocumento =
        buscar(
            caminho = listOf("caixas", "movimentos", movimentoId, "comprovante"),
            consulta = emptyMap(),
            textos = DO_COMPROVANTE,
            documentos = ::vias,
        )

    /** O `documento` de cada item de `vias`. */
    private fun vias(json: JsonObject): List<JsonElement> =
        json.getValue("vias").jsonArray.map { it.jsonObject.getValue("documento") }

    /**
     * The path is v1/unidades/<unidadeId> followed by caminho; for caixa 42 that is
     * v1/unidades/<unidadeId>/caixas/42/comprovante.
     */
    private suspend fun buscar(
        caminho: List<String>,
        consulta: Map<String, String>,
        textos: TextosDaBusca,
        documentos: (JsonObject) -> List<JsonElement>,
    ): BuscaDoDocumento {
        val resposta =
            try {
                api.get(
                    caminho = listOf("v1", "unidades", unidadeId) + caminho,
                    consulta = consulta,
                    cabecalhos = mapOf("X-Normetra-Dispositivo" to aparelhoId),
                )
            } catch (e: IOException) {
                // Only IOException and SemUsuarioLogado become Indisponivel here; any other
                // exception from the call reaches the caller.
                return BuscaDoDocumento.Indisponivel(textos.semInternet)
            } catch (logado: SemUsuarioLogado) {
                return BuscaDoDocumento.Indisponivel("Sessão encerrada. Entre de novo.")
            }
        // Any status other than exactly 200 is a refusal, and its message is chosen by the error
        // code.
        if (resposta.status != HTTP_OK) return BuscaDoDocumento.Indisponivel(recusa(resposta, textos))
        val docs = lidas(resposta.corpo, documentos)
        // An empty list also counts as unreadable, so Achado always holds at least one document.
        if (docs == null || docs.isEmpty()) return BuscaDoDocumento.Indisponivel(textos.ilegivel)
        return BuscaDoDocumento.Achado(docs)
    }

    /**
     * The text for this document type wins; only codes missing from its map fall back to the
     * generic message.
     */
    private fun recusa(
        resposta: RespostaDaApi,
        textos: TextosDaBusca,
    ): String = textos.erros[resposta.erro] ?: MensagensDaEntrada.doErro(resposta.erro)

    /**
     * Lê os documentos do corpo; null se o corpo ou qualquer um dos documentos não
     * estiver no formato esperado.
     */
    private fun lidas(
        corpo: String,
        documentos: (JsonObject) -> List<JsonElement>,
    ): List<DocumentoGenerico>? =
        try {
            // One unreadable document discards the whole list, so a partial set of vias is never
            // returned. Missing keys throw NoSuchElementException; bad JSON or the wrong JSON kind
            // throws IllegalArgumentException, which SerializationException extends.
            documentos(Json.parseToJsonElement(corpo).jsonObject)
                .map { DocumentoEmJson.deJson(it.toString()) }
                .takeUnless { lidas -> lidas.any { it == null } }
                ?.filterNotNull()
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: NoSuchElementException) {
            null
        }
}
