// Substituto: stands in for the session part of the Normetra backend API, as auth/ApiDaSessaoHttp,
// sync/RegistroDoDispositivo and operador/marca/BaixaDoLogo call it: the network lookup for the
// login (GET v1/redes/{slug}/login, with the brand colours and the logo served from here), the
// user and permissions (GET v1/eu), the first-access password change (POST v1/eu/senha) and the
// device registration (POST v1/dispositivos, stored in dispositivos so it syncs down).
package com.normetra.substituto

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.util.Base64
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Tamanho mínimo da senha nova. */
private const val SENHA_MINIMA = 8

internal fun Route.rotasDaSessao(servidor: Servidor) {
    val rede = servidor.rede

    api(servidor, HttpMethod.Get, "/v1/redes/{slug}/login") {
        if (parametro("slug").trim().lowercase() != rede.slug) recusar(HttpStatusCode.NotFound, "rede_desconhecida")
        if (!rede.disponivel) recusar(HttpStatusCode.ServiceUnavailable, "rede_indisponivel")
        call.responderJson(
            buildJsonObject {
                put("slug", rede.slug)
                put("nome", rede.nome)
                put("tenant_id", rede.tenantId)
                if (rede.logo != null) {
                    putJsonObject("marca") {
                        put("logo_claro", "${servidor.urlPublica}/marca/${rede.logo.name}")
                        put("logo_escuro", "${servidor.urlPublica}/marca/${rede.logo.name}")
                    }
                }
                rede.corPrimaria?.let { put("cor_primaria", it) }
                rede.corSecundaria?.let { put("cor_secundaria", it) }
            },
        )
    }

    // O logo da rede: download simples, sem cabeçalhos (BaixaDoLogo).
    get("/marca/{arquivo}") {
        val logo = rede.logo
        if (logo == null || call.parameters["arquivo"] != logo.name || !logo.isFile) {
            call.respond(HttpStatusCode.NotFound)
        } else {
            call.respondBytes(logo.readBytes(), ContentType.Image.PNG)
        }
    }

    api(servidor, HttpMethod.Get, "/v1/eu") {
        val (daRede, porUnidade) = armazem.ler { permissoesDe(usuarioId) }
        call.responderJson(
            buildJsonObject {
                putJsonObject("usuario") {
                    put("id", usuarioId)
                    put("status", usuario.texto("status") ?: "bloqueado")
                }
                put("somente_leitura", rede.somenteLeitura)
                putJsonArray("permissoes_rede") { daRede.sorted().forEach { add(JsonPrimitive(it)) } }
                putJsonObject("permissoes_unidades") {
                    porUnidade.forEach { (unidade, codigos) ->
                        putJsonArray(unidade) { codigos.sorted().forEach { add(JsonPrimitive(it)) } }
                    }
                }
            },
        )
    }

    api(servidor, HttpMethod.Post, "/v1/eu/senha") {
        val senha = corpo().texto("senha") ?: recusar(HttpStatusCode.BadRequest, "pedido_invalido")
        if (usuario.texto("status") != "convidado") recusar(HttpStatusCode.Conflict, "primeiro_acesso_concluido")
        if (senha.length < SENHA_MINIMA) recusar(HttpStatusCode.BadRequest, "senha_curta")
        val uid = usuario.texto("firebase_uid")
        armazem.escrever {
            estado.contas.filter { it.uid == uid }.forEach { it.senha = senha }
            mudar("usuarios", usuarioId, mapOf("status" to JsonPrimitive("ativo"), "updated_at" to JsonPrimitive(agora().toString())))
        }
        call.respond(HttpStatusCode.NoContent)
    }

    api(servidor, HttpMethod.Post, "/v1/dispositivos") {
        val corpo = corpo()
        val id = corpo.texto("id")
        val unidadeId = corpo.texto("unidade_id")
        val chave = corpo.texto("chave_publica")
        val chaveValida = chave?.let { runCatching { Base64.getDecoder().decode(it).size == 32 }.getOrNull() } == true
        if (id == null || unidadeId == null || !chaveValida || corpo.texto("nome").isNullOrBlank() || corpo.texto("tipo") == null) {
            recusar(HttpStatusCode.BadRequest, "pedido_invalido")
        }
        exigirAtivo()
        exigirEscrita()
        armazem.ler { linha("unidades", unidadeId) }?.takeIf { it.texto("deleted_at") == null }
            ?: recusar(HttpStatusCode.NotFound, "unidade_desconhecida")
        if (!armazem.ler { vinculado(usuarioId, unidadeId) }) recusar(HttpStatusCode.Forbidden, "sem_permissao")

        val (linha, novo) = armazem.escrever {
            val existente = estado.linha("dispositivos", id)
            val campos = mapOf(
                "nome" to JsonPrimitive(corpo.texto("nome")),
                "plataforma" to JsonPrimitive(corpo.texto("plataforma")),
                "modelo" to JsonPrimitive(corpo.texto("modelo")),
                "app_versao" to JsonPrimitive(corpo.texto("app_versao")),
                "ultimo_sync_em" to JsonPrimitive(agora().toString()),
                "updated_at" to JsonPrimitive(agora().toString()),
            )
            if (existente != null) {
                if (existente.inteiro("bloqueado") == 1L) recusar(HttpStatusCode.Forbidden, "dispositivo_bloqueado")
                if (existente.texto("unidade_id") != unidadeId) recusar(HttpStatusCode.Conflict, "dispositivo_de_outra_unidade")
                if (existente.texto("chave_publica") != chave) recusar(HttpStatusCode.Conflict, "chave_diferente")
                mudar("dispositivos", id, campos)!! to false
            } else {
                if (estado.linhas("dispositivos").any { it.texto("chave_publica") == chave }) {
                    recusar(HttpStatusCode.Conflict, "chave_em_uso")
                }
                val daUnidade = estado.linhas("dispositivos").count { it.texto("unidade_id") == unidadeId }
                val linha = kotlinx.serialization.json.JsonObject(
                    campos + mapOf(
                        "unidade_id" to JsonPrimitive(unidadeId),
                        "codigo" to JsonPrimitive("PC-%03d".format(daUnidade + 1)),
                        "chave_publica" to JsonPrimitive(chave),
                        "chave_registrada_em" to JsonPrimitive(agora().toString()),
                        "tipo" to JsonPrimitive(corpo.texto("tipo")),
                        "bloqueado" to JsonPrimitive(0),
                        "ativo" to JsonPrimitive(1),
                        "modo_treinamento" to JsonPrimitive(0),
                        "imprime_tickets_dos_celulares" to JsonPrimitive(0),
                        "created_at" to JsonPrimitive(agora().toString()),
                    ),
                )
                gravar("dispositivos", id, linha)
                linha to true
            }
        }
        call.responderJson(
            buildJsonObject {
                put("id", id)
                put("codigo", linha.texto("codigo"))
                put("unidade_id", unidadeId)
            },
            if (novo) HttpStatusCode.Created else HttpStatusCode.OK,
        )
    }
}
