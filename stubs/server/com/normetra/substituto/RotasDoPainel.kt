// Substituto: stands in for the network's web panel, for the person testing: read the rows of a
// table (GET /admin/{tabela}), write a row (PUT /admin/{tabela}/{id}, a JSON object body, id from
// the path), delete one (DELETE /admin/{tabela}/{id}) and change the app's minimum version
// (PUT /admin/config {"versao_minima":"X.Y.Z"}; GET /admin/config shows it). Changes reach the
// app through sync like any other.
package com.normetra.substituto

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun Route.rotasDoPainel(servidor: Servidor) {
    val armazem = servidor.armazem
    route("/admin") {
        get("/config") {
            call.responderJson(buildJsonObject { put("versao_minima", armazem.ler { versaoMinima }) })
        }

        put("/config") {
            val versao = runCatching { (Json.parseToJsonElement(call.receiveText()) as JsonObject).texto("versao_minima") }.getOrNull()
            if (versao == null || !Regex("""\d+\.\d+\.\d+""").matches(versao)) {
                return@put call.responderErro(HttpStatusCode.BadRequest, "versao_invalida")
            }
            armazem.escrever { estado.versaoMinima = versao }
            call.responderJson(buildJsonObject { put("versao_minima", versao) })
        }

        get("/{tabela}") {
            val tabela = call.parameters["tabela"].orEmpty()
            if (tabela !in Esquema.doServidor) return@get call.responderErro(HttpStatusCode.NotFound, "tabela_desconhecida")
            call.responderJson(JsonArray(armazem.ler { linhas(tabela) }))
        }

        put("/{tabela}/{id}") {
            val tabela = call.parameters["tabela"].orEmpty()
            val id = call.parameters["id"].orEmpty()
            if (tabela !in Esquema.doServidor) return@put call.responderErro(HttpStatusCode.NotFound, "tabela_desconhecida")
            val linha = runCatching { Json.parseToJsonElement(call.receiveText()) as JsonObject }.getOrNull()
                ?: return@put call.responderErro(HttpStatusCode.BadRequest, "pedido_invalido")
            val desconhecidas = (linha.keys - "id") - Esquema.colunas(tabela)
            val naoPrimitivas = linha.filterValues { it !is JsonPrimitive }.keys
            if (desconhecidas.isNotEmpty() || naoPrimitivas.isNotEmpty()) {
                return@put call.responderErro(
                    HttpStatusCode.BadRequest, "dados_invalidos",
                    buildJsonObject { put("colunas", (desconhecidas + naoPrimitivas).joinToString()) },
                )
            }
            armazem.escrever { gravar(tabela, id, JsonObject(linha - "id")) }
            call.responderJson(armazem.ler { linha(tabela, id)!! })
        }

        delete("/{tabela}/{id}") {
            val tabela = call.parameters["tabela"].orEmpty()
            val id = call.parameters["id"].orEmpty()
            if (tabela !in Esquema.doServidor) return@delete call.responderErro(HttpStatusCode.NotFound, "tabela_desconhecida")
            val apagou = armazem.escrever { apagar(tabela, id) }
            if (apagou) {
                call.responderJson(buildJsonObject { put("apagado", id) })
            } else {
                call.responderErro(HttpStatusCode.NotFound, "registro_desconhecido")
            }
        }
    }
}
