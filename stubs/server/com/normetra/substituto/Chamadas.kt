// Substituto: stands in for the request handling shared by every call of the Normetra backend
// API (v1/...): the minimum app version check (X-Normetra-Versao, 426 app_desatualizado), the
// Firebase ID token in Authorization: Bearer, the device in X-Normetra-Dispositivo, the
// user's access to a unit and the {"erro":"<code>"} error bodies.
package com.normetra.substituto

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Uma recusa da API: o status e o código de `erro`, com campos a mais quando o contrato pede. */
internal class Recusa(val status: HttpStatusCode, val erro: String, val extra: JsonObject? = null) : Exception(erro)

internal fun recusar(status: HttpStatusCode, erro: String, extra: JsonObject? = null): Nothing =
    throw Recusa(status, erro, extra)

internal suspend fun ApplicationCall.responderJson(corpo: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(corpo.toString(), ContentType.Application.Json, status)

internal suspend fun ApplicationCall.responderErro(status: HttpStatusCode, erro: String, extra: JsonObject? = null) =
    responderJson(JsonObject(buildJsonObject { put("erro", erro) } + extra.orEmpty()), status)

/** O que os trechos da API compartilham. */
internal class Servidor(val armazem: Armazem, val dados: Dados, val tokens: Tokens, val pasta: java.io.File) {
    val rede: Rede get() = dados.rede

    /** O endereço pelo qual o app chega à API (o logo e as URLs de envio apontam para cá). */
    val urlPublica = "https://localhost:$PORTA_DA_API"
}

/** Uma chamada da API em andamento. */
internal class Chamada(val servidor: Servidor, val call: ApplicationCall) {
    val armazem: Armazem get() = servidor.armazem
    private var usuarioLido: JsonObject? = null

    /** A linha de `usuarios` de quem chama (pelo uid do token). */
    val usuario: JsonObject get() = usuarioLido ?: autenticar().also { usuarioLido = it }
    val usuarioId: String get() = usuario.texto("id")!!

    fun parametro(nome: String): String = call.parameters[nome] ?: recusar(HttpStatusCode.BadRequest, "pedido_invalido")

    fun consulta(nome: String): String? = call.request.queryParameters[nome]

    val dispositivoId: String? get() = call.request.headers["X-Normetra-Dispositivo"]

    suspend fun corpo(): JsonObject =
        runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
            ?: recusar(HttpStatusCode.BadRequest, "pedido_invalido")

    private fun autenticar(): JsonObject {
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
        val credencial = token?.let(servidor.tokens::conferir) ?: recusar(HttpStatusCode.Unauthorized, "token_invalido")
        if (credencial.tenant != servidor.rede.tenantId) recusar(HttpStatusCode.Unauthorized, "token_invalido")
        return armazem.ler { linhas("usuarios").firstOrNull { it.texto("firebase_uid") == credencial.uid } }
            ?: recusar(HttpStatusCode.Forbidden, "usuario_desconhecido")
    }

    /** Quem chama precisa estar ativo (um convidado ainda troca a senha). */
    fun exigirAtivo() {
        when (usuario.texto("status")) {
            "ativo" -> Unit
            "convidado" -> recusar(HttpStatusCode.Forbidden, "troca_de_senha_obrigatoria")
            else -> recusar(HttpStatusCode.Forbidden, "usuario_bloqueado")
        }
    }

    /** A unidade da rota, existente e ativa, com um vínculo ativo de quem chama. */
    fun unidade(): JsonObject {
        exigirAtivo()
        val id = parametro("u")
        val unidade = armazem.ler { linha("unidades", id) }
            ?.takeIf { it.texto("deleted_at") == null }
            ?: recusar(HttpStatusCode.NotFound, "unidade_desconhecida")
        if (!armazem.ler { vinculado(usuarioId, id) }) recusar(HttpStatusCode.Forbidden, "sem_permissao")
        return unidade
    }

    /** Como [unidade], e o aparelho do cabeçalho registrado nela e não bloqueado. */
    fun unidadeDoAparelho(): JsonObject {
        val unidade = unidade()
        val aparelho = armazem.ler { linha("dispositivos", dispositivoId) }
            ?: recusar(HttpStatusCode.Forbidden, "dispositivo_nao_autorizado")
        if (aparelho.inteiro("bloqueado") == 1L) recusar(HttpStatusCode.Forbidden, "dispositivo_bloqueado")
        if (aparelho.texto("unidade_id") != unidade.texto("id")) recusar(HttpStatusCode.Forbidden, "dispositivo_de_outra_unidade")
        return unidade
    }

    /** Exige a permissão [codigo] na unidade [unidadeId]. */
    fun exigirPermissao(unidadeId: String, codigo: String) {
        val (daRede, porUnidade) = armazem.ler { permissoesDe(usuarioId) }
        if (codigo !in daRede && codigo !in porUnidade[unidadeId].orEmpty()) recusar(HttpStatusCode.Forbidden, "sem_permissao")
    }

    fun exigirEscrita() {
        if (servidor.rede.somenteLeitura) recusar(HttpStatusCode.Forbidden, "rede_somente_leitura")
    }
}

/** Se o usuário tem vínculo ativo com a unidade (ou com todas). */
internal fun Estado.vinculado(usuarioId: String, unidadeId: String): Boolean =
    linhas("usuario_unidades").any {
        it.texto("usuario_id") == usuarioId && it.inteiro("ativo") == 1L &&
            (it.texto("unidade_id") == null || it.texto("unidade_id") == unidadeId)
    }

/**
 * As permissões do usuário, de usuario_unidades → papeis → papel_permissoes → permissoes: as da
 * rede inteira (vínculo sem unidade) e as por unidade. Só vínculos ativos contam.
 */
internal fun Estado.permissoesDe(usuarioId: String): Pair<Set<String>, Map<String, Set<String>>> {
    val daRede = mutableSetOf<String>()
    val porUnidade = mutableMapOf<String, MutableSet<String>>()
    for (vinculo in linhas("usuario_unidades")) {
        if (vinculo.texto("usuario_id") != usuarioId || vinculo.inteiro("ativo") != 1L) continue
        val codigos = linhas("papel_permissoes")
            .filter { it.texto("papel_id") == vinculo.texto("papel_id") }
            .mapNotNull { linha("permissoes", it.texto("permissao_id"))?.texto("codigo") }
        when (val unidade = vinculo.texto("unidade_id")) {
            null -> daRede += codigos
            else -> porUnidade.getOrPut(unidade) { mutableSetOf() } += codigos
        }
    }
    return daRede to porUnidade
}

/** O nome de uma pessoa usuária (pessoas.nome, senão o e-mail). */
internal fun Estado.nomeDoUsuario(usuarioId: String?): String? {
    val usuario = linha("usuarios", usuarioId) ?: return null
    return linha("pessoas", usuario.texto("pessoa_id"))?.texto("nome") ?: usuario.texto("email")
}

/** Compara versões X.Y.Z número a número. */
internal fun versaoAbaixo(versao: String, minima: String): Boolean {
    val a = versao.split('.').map { it.toIntOrNull() ?: 0 }
    val b = minima.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        if (x != y) return x < y
    }
    return false
}

/**
 * Uma rota da API: confere a versão do app antes de tudo e traduz as [Recusa]s em
 * `{"erro":...}`.
 */
internal fun Route.api(servidor: Servidor, metodo: HttpMethod, caminho: String, tratar: suspend Chamada.() -> Unit) {
    route(caminho, metodo) {
        handle {
            val versao = call.request.headers["X-Normetra-Versao"]
            val minima = servidor.armazem.ler { versaoMinima }
            if (versao == null || versaoAbaixo(versao, minima)) {
                call.responderErro(HttpStatusCode.UpgradeRequired, "app_desatualizado")
                return@handle
            }
            try {
                Chamada(servidor, call).tratar()
            } catch (recusa: Recusa) {
                call.responderErro(recusa.status, recusa.erro, recusa.extra)
            }
        }
    }
}

internal fun agora(): Instant = Instant.now()

/** Lê um instante como o app escreve (ISO-8601 com fuso; um espaço no lugar do T é aceito). */
internal fun instante(texto: String?): Instant? =
    texto?.let { runCatching { Instant.parse(it.replaceFirst(' ', 'T')) }.getOrNull() }
