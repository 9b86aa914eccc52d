/*
 * Turns the API client's raw responses into the session's domain results. Each public method makes
 * one GET or POST and maps an IOException, and, outside the login lookup, a SemUsuarioLogado, to
 * dedicated outcomes before branching on the status code. Successful bodies are parsed into a
 * JsonObject and read by private extension helpers. Brand and colour fields are read loosely as
 * optional strings, while user and permission fields are required.
 */
package com.normetra.auth

import com.normetra.sync.Acesso
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.RespostaDaApi
import com.normetra.sync.SemUsuarioLogado
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A [ApiDaSessao] sobre o [ClienteDaApi]. Converte os códigos de resposta, as
 * [IOException]s e o [SemUsuarioLogado] em resultados de domínio.
 */
class ApiDaSessaoHttp(private val cliente: ClienteDaApi) : ApiDaSessao {

    override suspend fun loginDaRede(slug: String): ResultadoDaRede {
        val resposta = try {
            cliente.get(listOf("v1", "redes", slug, "login"), Acesso.PUBLICO)
        } catch (e: IOException) {
            return ResultadoDaRede.SemConexao
        }
        return when (resposta.status) {
            // Only a 200 body is parsed. A missing slug, nome or tenant_id makes getValue throw,
            // and here that exception propagates, unlike in eu(), which catches parse failures.
            HttpStatusCode.OK.value -> ResultadoDaRede.Encontrada(resposta.objeto().redeDe())
            HttpStatusCode.NotFound.value -> ResultadoDaRede.Desconhecida
            HttpStatusCode.ServiceUnavailable.value -> ResultadoDaRede.Indisponivel
            else -> ResultadoDaRede.Falha(resposta.status)
        }
    }

    override suspend fun eu(): ResultadoDoEu {
        val resposta = try {
            cliente.get(listOf("v1", "eu"))
        } catch (e: IOException) {
            return ResultadoDoEu.SemConexao
        } catch (logado: SemUsuarioLogado) {
            return ResultadoDoEu.SemUsuario
        }
        // Any status other than 200 is returned as Recusado with the response's error code,
        // without reading the body.
        if (resposta.status != HttpStatusCode.OK.value) {
            return ResultadoDoEu.Recusado(resposta.status, resposta.erro)
        }
        return try {
            ResultadoDoEu.Ok(resposta.objeto().euDe())
        } catch (e: Throwable) {
            // Uma resposta que não se consegue ler é tratada como sem conexão.
            ResultadoDoEu.SemConexao
        }
    }

    override suspend fun trocarSenha(senha: String): ResultadoDaTroca {
        val resposta = try {
            cliente.post(
                listOf("v1", "eu", "senha"),
                buildJsonObject { put("senha", senha) },
            )
        } catch (e: IOException) {
            return ResultadoDaTroca.SemConexao
        } catch (logado: SemUsuarioLogado) {
            return ResultadoDaTroca.SemUsuario
        }
        return when {
            resposta.status == HttpStatusCode.NoContent.value -> ResultadoDaTroca.Trocada
            // This check runs only when the status is not 204, so a rejection of any status that
            // carries this error code becomes PrimeiroAcessoConcluido instead of Recusada.
            resposta.erro == ERRO_PRIMEIRO_ACESSO_CONCLUIDO -> ResultadoDaTroca.PrimeiroAcessoConcluido
            else -> ResultadoDaTroca.Recusada(resposta.status, resposta.erro)
        }
    }

    private fun RespostaDaApi.objeto(): JsonObject = Json.parseToJsonElement(corpo).jsonObject

    private fun JsonObject.texto(nome: String): String = getValue(nome).jsonPrimitive.content

    private fun JsonObject.redeDe(): RedeParaLogin = RedeParaLogin(
        slug = texto("slug"),
        nome = texto("nome"),
        tenantId = texto("tenant_id"),
        // As cores vêm na raiz da resposta e entram na marca.
        marca = marcaDe().copy(
            corPrimaria = opcional(nó = get(CAMPO_DA_COR_PRIMARIA)),
            corSecundaria = opcional(nó = get(CAMPO_DA_COR_SECUNDARIA)),
        ),
    )

    /**
     * There are three cases. If marca is absent, logo_url becomes the light logo and there is no
     * dark logo. If marca is present but not an object, the result is SEM_MARCA. If it is an
     * object, each logo is read and is null when missing, not a string or blank.
     */
    private fun JsonObject.marcaDe(): MarcaDaRede {
        // Sem o campo de marca, o logo antigo serve de logo claro.
        val campo = get(CAMPO_DA_MARCA)
            ?: return MarcaDaRede(get(CAMPO_DO_LOGO_ANTIGO).url(), null)
        val objeto = campo as? JsonObject ?: return MarcaDaRede.SEM_MARCA
        return MarcaDaRede(
            logoClaro = objeto[CAMPO_DO_LOGO_CLARO].url(),
            logoEscuro = objeto[CAMPO_DO_LOGO_ESCURO].url(),
        )
    }

    /** O texto do campo, ou `null` se faltar, não for texto ou estiver em branco. */
    private fun JsonElement?.url(): String? = opcional(nó = this)?.takeIf { it.isNotBlank() }

    /**
     * Content is returned only for JSON string primitives, so numbers, booleans, JSON null,
     * objects and arrays all give null.
     */
    private fun opcional(nó: JsonElement?): String? {
        val primitivo = nó as? JsonPrimitive ?: return null
        return if (primitivo.isString) primitivo.content else null
    }

    /**
     * The usuario object with its id and status, and somente_leitura, are required and throw if
     * missing or of the wrong type. Either permission field gives an empty value when it is
     * absent, and each unit key maps to its own set of codes.
     */
    private fun JsonObject.euDe(): Eu = Eu(
        getValue("usuario").jsonObject.texto("id"),
        StatusDoUsuario.de(getValue("usuario").jsonObject.texto("status")),
        getValue("somente_leitura").jsonPrimitive.boolean,
        get("permissoes_rede")?.codigos() ?: emptySet(),
        get("permissoes_unidades")
            ?.jsonObject
            ?.mapValues { (_, codigos) -> codigos.codigos() }
            ?: emptyMap(),
    )

    /**
     * Every element must be a primitive, and repeated codes collapse into one entry of the set.
     */
    private fun JsonElement.codigos(): Set<String> =
        jsonArray.map { it.jsonPrimitive.content }.toSet()
}
