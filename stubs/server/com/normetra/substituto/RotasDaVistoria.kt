// Substituto: stands in for the inspection and photo calls of the Normetra backend API and for
// the storage behind their presigned URLs, as operador/vistoria/EnvioDaVistoria and
// operador/api/ChamadasExtrasHttp.enviarArquivo call them: list/open an inspection of a stay,
// ask for upload URLs, register each photo (checked against the bytes received) and conclude;
// the release-without-ticket photos (document and CRLV). The upload URLs point back here
// (PUT /armazenamento/{chave}), keep the JPEG in the work folder and expire after 10 minutes
// (then 403).
package com.normetra.substituto

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.put
import io.ktor.utils.io.toByteArray
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.intOrNull

/** Quanto vale uma URL de envio, em segundos. */
private const val VALIDADE_DA_URL = 600L

private val MOMENTOS = setOf("entrada", "saida", "sinistro")
private val DOCUMENTOS = setOf("documento", "crlv")

internal fun Route.rotasDaVistoria(servidor: Servidor) {
    val base = "/v1/unidades/{u}/estadias/{e}/vistorias"

    api(servidor, HttpMethod.Get, base) {
        val unidadeId = unidadeDoAparelho().texto("id")!!
        val estadia = estadiaDaUnidade(unidadeId)
        val vistorias = armazem.ler { vistorias.values.filter { it.estadiaId == estadia.texto("id") } }
        call.responderJson(
            JsonArray(
                vistorias.map { v ->
                    buildJsonObject {
                        put("id", v.id)
                        put("dispositivo_id", v.dispositivoId)
                        put("momento", v.momento)
                        put("status", v.status)
                        putJsonArray("fotos") { v.fotos.keys.forEach { addJsonObject { put("posicao", it) } } }
                    }
                },
            ),
        )
    }

    api(servidor, HttpMethod.Post, base) {
        val unidadeId = unidadeDoAparelho().texto("id")!!
        exigirPermissao(unidadeId, "vistoria.registrar")
        exigirEscrita()
        val estadia = estadiaDaUnidade(unidadeId)
        val corpo = corpo()
        val momento = corpo.texto("momento") ?: "entrada"
        if (momento !in MOMENTOS) recusar(HttpStatusCode.BadRequest, "momento_invalido")
        val combustivel = corpo["combustivel_nivel"]
        if (combustivel != null && (combustivel as? JsonPrimitive)?.intOrNull?.let { it in 0..8 } != true) {
            recusar(HttpStatusCode.BadRequest, "vistoria_invalida")
        }
        val avarias = corpo["avarias"] as? JsonArray ?: recusar(HttpStatusCode.BadRequest, "avarias_invalidas")
        if (avarias.any { (it as? JsonObject)?.let { a -> a.texto("peca") != null && a.texto("tipo") != null } != true }) {
            recusar(HttpStatusCode.BadRequest, "avarias_invalidas")
        }
        val posicoes = (corpo["fotos"] as? JsonArray)?.map { (it as? JsonObject)?.texto("posicao") }
        if (posicoes == null || posicoes.any { it.isNullOrBlank() }) recusar(HttpStatusCode.BadRequest, "fotos_invalidas")
        if (estadia.texto("status") == "cancelada") recusar(HttpStatusCode.Conflict, "estadia_fechada")

        val (vistoria, envios) = armazem.escrever {
            estado.vistorias.values.firstOrNull {
                it.estadiaId == estadia.texto("id") && it.dispositivoId == dispositivoId &&
                    it.momento == momento && it.status == "em_andamento"
            }?.let { recusar(HttpStatusCode.Conflict, "vistoria_ja_aberta", buildJsonObject { put("id", it.id) }) }
            val vistoria = Vistoria(
                id = UUID.randomUUID().toString(),
                unidadeId = unidadeId,
                estadiaId = estadia.texto("id")!!,
                dispositivoId = dispositivoId!!,
                momento = momento,
                status = "em_andamento",
                dados = corpo,
                posicoes = posicoes.filterNotNull().distinct(),
            )
            estado.vistorias[vistoria.id] = vistoria
            vistoria to vistoria.posicoes.map { envio(servidor, estado, "vistoria/${vistoria.id}/$it", it) }
        }
        call.responderJson(
            buildJsonObject {
                put("id", vistoria.id)
                put("envios", JsonArray(envios))
            },
            HttpStatusCode.Created,
        )
    }

    api(servidor, HttpMethod.Post, "$base/{id}/envios") {
        val vistoria = vistoriaDaRota()
        val posicoes = (corpo()["fotos"] as? JsonArray)?.map { (it as? JsonObject)?.texto("posicao") }
        if (posicoes == null || posicoes.any { it.isNullOrBlank() }) recusar(HttpStatusCode.BadRequest, "fotos_invalidas")
        val envios = armazem.escrever {
            posicoes.filterNotNull().map { envio(servidor, estado, "vistoria/${vistoria.id}/$it", it) }
        }
        call.responderJson(buildJsonObject { put("envios", JsonArray(envios)) })
    }

    api(servidor, HttpMethod.Post, "$base/{id}/fotos") {
        val vistoria = vistoriaDaRota()
        val corpo = corpo()
        val posicao = corpo.texto("posicao")
        val chave = corpo.texto("arquivo_key")
        val sha256 = corpo.texto("sha256")?.lowercase()
        if (posicao == null || chave == null || sha256 == null || instante(corpo.texto("capturada_em")) == null) {
            recusar(HttpStatusCode.BadRequest, "foto_invalida")
        }
        armazem.escrever {
            if (posicao in vistoria.fotos) recusar(HttpStatusCode.Conflict, "foto_ja_registrada")
            conferirArquivo(estado, chave, "vistoria/${vistoria.id}/$posicao", sha256)
            estado.vistorias.getValue(vistoria.id).fotos[posicao] = chave
        }
        call.responderJson(buildJsonObject { put("posicao", posicao) }, HttpStatusCode.Created)
    }

    api(servidor, HttpMethod.Post, "$base/{id}/concluir") {
        val vistoria = vistoriaDaRota()
        val faltantes = armazem.escrever {
            val obrigatorias = if (vistoria.momento == "sinistro") {
                emptyList()
            } else {
                estado.linhas("vistoria_roteiros")
                    .filter { it.texto("unidade_id") == vistoria.unidadeId && it.inteiro("obrigatoria") == 1L }
                    .mapNotNull { it.texto("posicao") }
            }
            val atual = estado.vistorias.getValue(vistoria.id)
            val faltantes = (atual.posicoes + obrigatorias).distinct().filter { it !in atual.fotos }
            if (faltantes.isEmpty()) atual.status = "concluida"
            faltantes
        }
        call.responderJson(
            buildJsonObject {
                put("status", if (faltantes.isEmpty()) "concluida" else "incompleta")
                putJsonArray("posicoes_faltantes") { faltantes.forEach { add(JsonPrimitive(it)) } }
            },
        )
    }

    val liberacao = "/v1/unidades/{u}/estadias/{e}/liberacao-sem-ticket/fotos/{documento}"

    api(servidor, HttpMethod.Post, "$liberacao/envio") {
        val (estadiaId, documento) = liberacaoDaRota()
        val envio = armazem.escrever {
            if ("$estadiaId/$documento" in estado.fotosDaLiberacao) recusar(HttpStatusCode.Conflict, "foto_ja_registrada")
            envio(servidor, estado, "liberacao/$estadiaId/$documento", null)
        }
        call.responderJson(envio)
    }

    api(servidor, HttpMethod.Post, liberacao) {
        val (estadiaId, documento) = liberacaoDaRota()
        val chave = corpo().texto("arquivo_key") ?: recusar(HttpStatusCode.BadRequest, "foto_invalida")
        armazem.escrever {
            if ("$estadiaId/$documento" in estado.fotosDaLiberacao) recusar(HttpStatusCode.Conflict, "foto_ja_registrada")
            val registrada = estado.linhas("liberacoes_sem_ticket").lastOrNull { it.texto("estadia_id") == estadiaId }
                ?.texto("${documento}_foto_sha256")?.lowercase()
            conferirArquivo(estado, chave, "liberacao/$estadiaId/$documento", registrada)
            estado.fotosDaLiberacao["$estadiaId/$documento"] = chave
        }
        call.responderJson(buildJsonObject { put("arquivo_key", chave) })
    }

    // O armazenamento das fotos: PUT cru do JPEG na URL assinada, sem cabeçalhos do app.
    put("/armazenamento/{chave}") {
        val chave = call.parameters["chave"].orEmpty()
        // Unlike a true presigned URL, which carries a signature in its query string that the
        // storage checks, this URL is only the bare key. The key's entry in arquivos and its
        // expiry time are the only checks before the body is taken.
        val arquivo = servidor.armazem.ler { arquivos[chave] }
        if (arquivo == null || arquivo.expiraEm <= Instant.now().epochSecond) {
            call.respond(HttpStatusCode.Forbidden)
            return@put
        }
        val bytes = call.receiveChannel().toByteArray()
        val pasta = File(servidor.pasta, "arquivos").apply { mkdirs() }
        File(pasta, "$chave.jpg").writeBytes(bytes)
        servidor.armazem.escrever { estado.arquivos.getValue(chave).sha256 = sha256Hex(bytes) }
        call.respond(HttpStatusCode.OK)
    }
}

/** Uma URL de envio nova para [dono]: `{posicao?, arquivo_key, url, expira_em}`. */
private fun envio(servidor: Servidor, estado: Estado, dono: String, posicao: String?): JsonObject {
    val chave = dono.lowercase().replace(Regex("[^a-z0-9-]+"), "_") + "_" + Tokens.aleatorio(9)
    val expiraEm = Instant.now().epochSecond + VALIDADE_DA_URL
    estado.arquivos[chave] = Arquivo(chave, dono, expiraEm)
    return buildJsonObject {
        posicao?.let { put("posicao", it) }
        put("arquivo_key", chave)
        put("url", "${servidor.urlPublica}/armazenamento/$chave")
        put("expira_em", Instant.ofEpochSecond(expiraEm).toString())
    }
}

/** A foto [chave] precisa ser de [dono], ter chegado ao armazenamento e, se houver, bater com [sha256]. */
private fun conferirArquivo(estado: Estado, chave: String, dono: String, sha256: String?) {
    val arquivo = estado.arquivos[chave]?.takeIf { it.dono == dono } ?: recusar(HttpStatusCode.BadRequest, "foto_invalida")
    val recebido = arquivo.sha256 ?: recusar(HttpStatusCode.Conflict, "foto_nao_enviada")
    if (sha256 != null && sha256 != recebido) recusar(HttpStatusCode.Conflict, "sha256_divergente")
}

private fun Chamada.vistoriaDaRota(): Vistoria {
    val unidadeId = unidadeDoAparelho().texto("id")!!
    exigirPermissao(unidadeId, "vistoria.registrar")
    val estadia = estadiaDaUnidade(unidadeId)
    return armazem.ler { vistorias[parametro("id")] }?.takeIf { it.estadiaId == estadia.texto("id") }
        ?: recusar(HttpStatusCode.NotFound, "vistoria_desconhecida")
}

/** A estadia e o documento da rota da liberação, com a liberação já recebida pelo upload. */
private fun Chamada.liberacaoDaRota(): Pair<String, String> {
    val unidadeId = unidadeDoAparelho().texto("id")!!
    val estadiaId = estadiaDaUnidade(unidadeId).texto("id")!!
    val documento = parametro("documento").takeIf { it in DOCUMENTOS } ?: recusar(HttpStatusCode.BadRequest, "foto_invalida")
    if (armazem.ler { linhas("liberacoes_sem_ticket").none { it.texto("estadia_id") == estadiaId } }) {
        recusar(HttpStatusCode.NotFound, "liberacao_desconhecida")
    }
    return estadiaId to documento
}

private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
