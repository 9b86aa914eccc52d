package com.normetra.sync

import kotlin.io.encoding.Base64
import kotlin.uuid.Uuid

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Registra um aparelho pareado no backend (`POST /v1/dispositivos`).
 */
class RegistroDoDispositivo(private val api: ClienteDaApi) {
    /**
     * Envia os dados do aparelho; 200 ou 201 viram `Registrado`, qualquer
     * outro status vira `Recusado` com o motivo lido do código de erro.
     */
    suspend fun registrar(dispositivo: Dispositivo): ResultadoDoRegistro {
        val resposta = api.post(CAMINHO_DO_REGISTRO, corpo(dispositivo))
        return when (resposta.status) {
            // 200 and 201 are parsed the same way; only 201 sets primeiroRegistro.
            HTTP_CRIADO, HTTP_JA_EXISTIA -> registrado(resposta, dispositivo.id)
            else ->
                ResultadoDoRegistro.Recusado(
                    status = resposta.status,
                    motivo = MotivoDaRecusa.entries.firstOrNull { it.codigo == resposta.erro },
                )
        }
    }

    private fun corpo(dispositivo: Dispositivo): JsonObject =
        buildJsonObject {
            // This id must come back in the response, or registrado throws RespostaInvalida.
            put("id", dispositivo.id.toString())
            put("unidade_id", dispositivo.unidadeId.toString())
            put("nome", dispositivo.nome)
            put("tipo", dispositivo.tipo.valor)
            // Platform and app version come from the API client, not from the device record.
            put("plataforma", api.plataforma.valor)
            put("modelo", dispositivo.modelo)
            put("app_versao", api.versaoDoApp)
            put("chave_publica", Base64.encode(dispositivo.chavePublica))
        }

    private fun registrado(
        resposta: RespostaDaApi,
        idEnviado: Uuid,
    ): ResultadoDoRegistro.Registrado {
        // A body that isn't a JSON object, or lacks id, codigo or unidade_id, throws here instead
        // of becoming Recusado.
        val obj = Json.parseToJsonElement(resposta.corpo).jsonObject
        val id = Uuid.parse(obj.getValue("id").jsonPrimitive.content)
        // O id é gerado aqui; se o backend devolver outro, a resposta não é
        // deste aparelho e não conta como registro.
        if (id != idEnviado) throw RespostaInvalida("o backend devolveu outro aparelho: $id")
        return ResultadoDoRegistro.Registrado(
            id = id,
            codigo = obj.getValue("codigo").jsonPrimitive.content,
            unidadeId = Uuid.parse(obj.getValue("unidade_id").jsonPrimitive.content),
            novo = resposta.status == HTTP_CRIADO,
        )
    }
}
