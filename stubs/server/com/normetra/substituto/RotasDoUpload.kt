// Substituto: stands in for the Normetra backend's upload of the app's write queue
// (POST v1/sync/upload, as sync/UploadDaFila and sync/LotesDeUpload send it). Applies each PUT,
// PATCH or DELETE to the store and answers per operation, in order: aplicado; duplicado for a
// client_op_id already applied; rejeitado with a code of sync/MotivoDaRejeicao for a real rule
// violation (unknown or local-only table, operation the table doesn't take, unknown column,
// PATCH/DELETE of a row that doesn't exist, a table only the web panel writes, a row of another
// unit than the device's, a second open register of the same operator, a read-only network).
package com.normetra.substituto

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject

internal fun io.ktor.server.routing.Route.rotasDoUpload(servidor: Servidor) {
    api(servidor, HttpMethod.Post, "/v1/sync/upload") {
        exigirAtivo()
        val operacoes = (corpo()["operacoes"] as? JsonArray)?.map { it as? JsonObject }
            ?: recusar(HttpStatusCode.BadRequest, "pedido_invalido")
        if (operacoes.any { it?.texto("client_op_id") == null }) recusar(HttpStatusCode.BadRequest, "pedido_invalido")
        val aparelho = armazem.ler { linha("dispositivos", dispositivoId) }
        if (aparelho?.inteiro("bloqueado") == 1L) recusar(HttpStatusCode.Forbidden, "dispositivo_bloqueado")
        val somenteLeitura = servidor.rede.somenteLeitura

        val resultados = armazem.escrever {
            operacoes.map { operacao ->
                val clientOpId = operacao!!.texto("client_op_id")!!
                val motivo = when {
                    clientOpId in estado.aplicadas -> return@map clientOpId to null
                    somenteLeitura -> "rede_somente_leitura"
                    else -> aplicar(operacao, aparelho?.texto("unidade_id"), usuarioId)
                }
                if (motivo == null) estado.aplicadas += clientOpId
                clientOpId to (motivo ?: APLICADO)
            }
        }
        call.responderJson(
            buildJsonObject {
                putJsonArray("resultados") {
                    resultados.forEach { (clientOpId, motivo) ->
                        addJsonObject {
                            put("client_op_id", clientOpId)
                            when (motivo) {
                                null -> put("status", "duplicado")
                                APLICADO -> put("status", "aplicado")
                                else -> {
                                    put("status", "rejeitado")
                                    put("motivo", motivo)
                                }
                            }
                        }
                    }
                }
            },
        )
    }
}

private const val APLICADO = ""

/** Aplica uma operação; devolve null quando aplicou, ou o código do motivo da rejeição. */
private fun Armazem.Escrita.aplicar(operacao: JsonObject, unidadeDoAparelho: String?, usuarioId: String): String? {
    val tabela = operacao.texto("tabela") ?: return "tabela_nao_suportada"
    val id = operacao.texto("id") ?: return "dados_invalidos"
    val op = operacao.texto("op")
    val sincronia = Esquema.sincronia(tabela)
    if (sincronia == null || sincronia == Sincronia.LOCAL) return "tabela_nao_suportada"
    if (op !in setOf("PUT", "PATCH", "DELETE")) return "operacao_nao_suportada"
    if (sincronia == Sincronia.SO_SOBE && op != "PUT") return "operacao_nao_suportada"
    if (!Esquema.oAppEscreve(tabela)) return "sem_permissao"

    val dados = operacao["dados"]
    val campos: Map<String, JsonElement> = when (dados) {
        null, is kotlinx.serialization.json.JsonNull -> emptyMap()
        is JsonObject -> dados
        else -> return "dados_invalidos"
    }
    val colunas = Esquema.colunas(tabela)
    if (campos.any { (coluna, valor) -> coluna !in colunas || valor !is JsonPrimitive }) return "dados_invalidos"

    val atual = estado.linha(tabela, id)
    val nova = when (op) {
        "PUT" -> JsonObject(quemFez(tabela, campos, usuarioId) + campos)
        "PATCH" -> JsonObject((atual ?: return "registro_desconhecido") - "id" + quemFez(tabela, campos, usuarioId) + campos)
        else -> {
            atual ?: return "registro_desconhecido"
            if (unidadeDoAparelho != null && atual.texto("unidade_id").let { it != null && it != unidadeDoAparelho }) {
                return "unidade_diferente"
            }
            apagar(tabela, id)
            return null
        }
    }
    val unidadeDaLinha = nova.texto("unidade_id")
    if (unidadeDoAparelho != null && unidadeDaLinha != null && unidadeDaLinha != unidadeDoAparelho) return "unidade_diferente"
    if (tabela == "caixas" && nova.texto("status") == "aberto" && atual?.texto("status") != "aberto") {
        val outro = estado.linhas("caixas").any {
            it.texto("id") != id && it.texto("status") == "aberto" &&
                it.texto("operador_id") == nova.texto("operador_id") &&
                (it.inteiro("da_unidade") ?: 0L) == (nova.inteiro("da_unidade") ?: 0L) &&
                (it.inteiro("treinamento") ?: 0L) == (nova.inteiro("treinamento") ?: 0L)
        }
        if (outro) return "caixa_ja_aberto"
    }
    gravar(tabela, id, nova)
    when (tabela) {
        "cobrancas" -> acertarCobranca(id)
        "pagamentos" -> acertarCobranca(nova.texto("cobranca_id"))
        "estornos" -> acertarCobranca(estado.linha("pagamentos", nova.texto("pagamento_id"))?.texto("cobranca_id"))
    }
    return null
}

/** Como o backend, anota quem fez pelo token do envio: o app não manda essas colunas. */
private fun quemFez(tabela: String, campos: Map<String, JsonElement>, usuarioId: String): Map<String, JsonElement> = when {
    tabela == "estadias" && "entrada_em" in campos -> mapOf("operador_entrada_id" to JsonPrimitive(usuarioId))
    tabela == "estadias" && "saida_em" in campos -> mapOf("operador_saida_id" to JsonPrimitive(usuarioId))
    tabela == "caixa_movimentos" || tabela == "estornos" -> mapOf("usuario_id" to JsonPrimitive(usuarioId))
    else -> emptyMap()
}

/**
 * Como o backend, responde na cobrança o que foi pago: `valor_pago` (pagamentos aprovados menos
 * estornos concluídos) e o status `paga` quando cobre o total, ou `isenta` quando o total é zero.
 */
private fun Armazem.Escrita.acertarCobranca(cobrancaId: String?) {
    val cobranca = estado.linha("cobrancas", cobrancaId) ?: return
    if (cobranca.texto("status") == "cancelada") return
    val pagamentos = estado.linhas("pagamentos").filter { it.texto("cobranca_id") == cobrancaId && it.texto("status") == "aprovado" }
    val ids = pagamentos.map { it.texto("id") }.toSet()
    val devolvido = estado.linhas("estornos")
        .filter { it.texto("pagamento_id") in ids && it.texto("status") == "concluido" }
        .sumOf { centavos(it.texto("valor")) }
    val pago = pagamentos.sumOf { centavos(it.texto("valor")) } - devolvido
    val total = centavos(cobranca.texto("valor_total"))
    val status = when {
        total == 0L -> "isenta"
        pago >= total -> "paga"
        else -> return
    }
    val valorPago = "%d.%02d".format(pago / 100, pago % 100)
    if (cobranca.texto("status") == status && cobranca.texto("valor_pago") == valorPago) return
    mudar("cobrancas", cobrancaId!!, mapOf("valor_pago" to JsonPrimitive(valorPago), "status" to JsonPrimitive(status)))
}
