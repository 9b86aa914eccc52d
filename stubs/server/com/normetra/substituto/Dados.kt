// Substituto: stands in for the network's own setup in the backend (its slug, tenant, brand, the
// Firebase project and the app's minimum version) and for the rows the network's web panel would
// have registered. Both come from the data file (stubs/server/dados.json); the rows seed a fresh
// store. A text value "$agora", "$agora-90m", "$agora+2h" or "$agora+30d" becomes that instant, so
// the seeded stays, contracts and reservations are always recent.
package com.normetra.substituto

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A rede e o projeto do Firebase, como o arquivo de dados os descreve. */
internal class Rede(
    val slug: String,
    val nome: String,
    val tenantId: String,
    val corPrimaria: String?,
    val corSecundaria: String?,
    /** O arquivo PNG do logo, ao lado do arquivo de dados. */
    val logo: File?,
    val somenteLeitura: Boolean,
    /** Falso: a rede existe mas ainda não está pronta (503 no login). */
    val disponivel: Boolean,
    val apiKey: String,
    val projectId: String,
)

/** O arquivo de dados lido. */
internal class Dados(val rede: Rede, val versaoMinima: String, private val raiz: JsonObject) {

    /** Grava no armazém novo as contas e as linhas do arquivo. */
    fun semear(escrita: Armazem.Escrita) {
        val estado = escrita.estado
        estado.versaoMinima = versaoMinima
        raiz["contas"]?.jsonArray?.forEach {
            val conta = it.jsonObject
            estado.contas += Conta(
                email = conta.texto("email")!!,
                senha = conta.texto("senha")!!,
                uid = conta.texto("uid")!!,
                tenant = rede.tenantId,
            )
        }
        val agora = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        raiz["tabelas"]?.jsonObject?.forEach { (tabela, linhas) ->
            require(Esquema.sincronia(tabela) != null) { "tabela desconhecida no arquivo de dados: $tabela" }
            linhas.jsonArray.forEach { elemento ->
                val linha = JsonObject(elemento.jsonObject.mapValues { (_, valor) -> comInstantes(valor, agora) })
                val id = linha.texto("id") ?: error("linha sem id em $tabela")
                val desconhecidas = linha.keys - "id" - Esquema.colunas(tabela)
                require(desconhecidas.isEmpty()) { "colunas desconhecidas em $tabela/$id: $desconhecidas" }
                escrita.gravar(tabela, id, JsonObject(linha - "id"))
            }
        }
    }

    private fun comInstantes(valor: JsonElement, agora: Instant): JsonElement {
        val texto = (valor as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return valor
        val achado = INSTANTE.matchEntire(texto) ?: return valor
        val (sinal, quantidade, unidade) = achado.destructured
        if (sinal.isEmpty()) return JsonPrimitive(agora.toString())
        val minutos = quantidade.toLong() * when (unidade) {
            "m" -> 1L
            "h" -> 60L
            else -> 1440L
        }
        return JsonPrimitive(agora.plus(if (sinal == "-") -minutos else minutos, ChronoUnit.MINUTES).toString())
    }

    companion object {
        private val INSTANTE = Regex("""\${'$'}agora(?:([+-])(\d+)([mhd]))?""")

        fun ler(arquivo: File): Dados {
            val raiz = Json.parseToJsonElement(arquivo.readText()).jsonObject
            val firebase = raiz.getValue("firebase").jsonObject
            val rede = raiz.getValue("rede").jsonObject
            val logo = rede.texto("logo")?.let { File(arquivo.absoluteFile.parentFile, it) }
            return Dados(
                rede = Rede(
                    slug = rede.texto("slug")!!,
                    nome = rede.texto("nome")!!,
                    tenantId = rede.texto("tenant_id")!!,
                    corPrimaria = rede.texto("cor_primaria"),
                    corSecundaria = rede.texto("cor_secundaria"),
                    logo = logo,
                    somenteLeitura = rede["somente_leitura"]?.jsonPrimitive?.booleanOrNull ?: false,
                    disponivel = rede["disponivel"]?.jsonPrimitive?.booleanOrNull ?: true,
                    apiKey = firebase.texto("api_key")!!,
                    projectId = firebase.texto("project_id")!!,
                ),
                versaoMinima = raiz.texto("versao_minima") ?: "0.0.0",
                raiz = raiz,
            )
        }
    }
}

/** O texto do campo; null se faltar, for JSON null ou não for primitivo. */
internal fun JsonObject.texto(nome: String): String? = (this[nome] as? JsonPrimitive)?.contentOrNull

/** O número inteiro do campo; null se faltar ou não for número. */
internal fun JsonObject.inteiro(nome: String): Long? = (this[nome] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()

/** Uma lista JSON de objetos, ou vazia. */
internal fun JsonObject.objetos(nome: String): List<JsonObject> =
    (this[nome] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
