/*
 * Persists the offline sign-in record as JSON encrypted by the Cifrador under one preference key.
 * gravar serializes with jsonDe and then encrypts, ler decrypts and rebuilds with acessoDe, and
 * apagar removes the key. The JSON key names written by jsonDe and jsonDoAparelho must match the
 * ones read back by acessoDe and aparelhoDe, or stored records stop loading and ler returns null.
 */
package com.normetra.operador.sessao

import com.normetra.auth.Eu
import com.normetra.auth.PinGuardado
import com.normetra.auth.RedeParaLogin
import com.normetra.auth.StatusDoUsuario
import com.normetra.operador.aparelho.AparelhoPronto
import com.normetra.operador.armazenamento.Cifrador
import com.normetra.operador.armazenamento.Preferencias
import com.normetra.operador.armazenamento.decifrarOuNulo
import com.normetra.operador.sincronizacao.Unidade
import kotlin.uuid.Uuid
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Guarda em [Preferencias], cifrado pelo [Cifrador], o [AcessoGuardado] usado para entrar sem internet.
 */
class CofreDoAcesso(private val preferencias: Preferencias, private val cifrador: Cifrador) {
    /** Null quando não há acesso guardado ou quando os bytes gravados não são mais legíveis. */
    fun ler(): AcessoGuardado? {
        val cifrado = preferencias.ler("acesso_sem_internet_cifrado") ?: return null
        val claro = cifrador.decifrarOuNulo(cifrado) ?: return null
        // Any exception while parsing or rebuilding, such as a missing key, a non-boolean
        // somente_leitura or a malformed aparelho_id, is swallowed by runCatching, so a damaged
        // record reads as absent instead of failing the caller.
        return runCatching { acessoDe(Json.parseToJsonElement(claro.decodeToString()).jsonObject) }.getOrNull()
    }

    fun gravar(acesso: AcessoGuardado) {
        // Overwrites any previous record under the same key, so only the latest access is kept.
        preferencias.gravar("acesso_sem_internet_cifrado", cifrador.cifrar(jsonDe(acesso).toString().encodeToByteArray()))
    }

    fun apagar() {
        preferencias.apagar("acesso_sem_internet_cifrado")
    }

    private fun jsonDe(acesso: AcessoGuardado) =
        buildJsonObject {
            put("rede", buildJsonObject {
                put("slug", acesso.rede.slug)
                put("nome", acesso.rede.nome)
                put("tenant_id", acesso.rede.tenantId)
            })
            put("eu", buildJsonObject {
                put("usuario_id", acesso.eu.usuarioId)
                put("status", acesso.eu.status.valor)
                put("somente_leitura", acesso.eu.somenteLeitura)
            })
            // The PIN is serialized by PinGuardado itself and read back with PinGuardado.deJson,
            // so its inner layout is defined there.
            put("pin", acesso.pin.paraJson())
            // With no device the aparelho key is left out entirely; acessoDe then finds
            // json["aparelho"] null and restores aparelho as null.
            acesso.aparelho?.let { put("aparelho", jsonDoAparelho(it)) }
        }

    private fun jsonDoAparelho(aparelho: AparelhoPronto) =
        buildJsonObject {
            put("unidade_id", aparelho.unidade.id)
            put("unidade_codigo", aparelho.unidade.codigo)
            put("unidade_nome", aparelho.unidade.nome)
            put("fuso_horario", aparelho.unidade.fusoHorario)
            // The Uuid is stored as its text form and turned back into a Uuid with Uuid.parse in
            // aparelhoDe.
            put("aparelho_id", aparelho.aparelhoId.toString())
            put("codigo", aparelho.codigo)
        }

    private fun acessoDe(json: JsonObject): AcessoGuardado =
        AcessoGuardado(
            rede = json.getValue("rede").jsonObject.let { rede ->
                RedeParaLogin(rede.texto("slug"), rede.texto("nome"), rede.texto("tenant_id"))
            },
            eu = json.getValue("eu").jsonObject.let { eu ->
                Eu(
                    usuarioId = eu.texto("usuario_id"),
                    status = StatusDoUsuario.de(eu.texto("status")),
                    somenteLeitura = eu.getValue("somente_leitura").jsonPrimitive.boolean,
                )
            },
            pin = PinGuardado.deJson(json.getValue("pin").jsonObject),
            aparelho = json["aparelho"]?.jsonObject?.let(::aparelhoDe),
        )

    private fun aparelhoDe(json: JsonObject): AparelhoPronto =
        AparelhoPronto(
            unidade = Unidade(
                id = json.texto("unidade_id"),
                codigo = json.texto("unidade_codigo"),
                nome = json.texto("unidade_nome"),
                fusoHorario = json.texto("fuso_horario"),
            ),
            aparelhoId = Uuid.parse(json.texto("aparelho_id")),
            codigo = json.texto("codigo"),
        )

    /**
     * Reads a required primitive as text; a missing key makes getValue throw, which ler turns into
     * a null result.
     */
    private fun JsonObject.texto(nome: String) = getValue(nome).jsonPrimitive.content
}
