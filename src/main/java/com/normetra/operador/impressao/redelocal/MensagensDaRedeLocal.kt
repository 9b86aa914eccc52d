package com.normetra.operador.impressao.redelocal

import com.normetra.ticket.TicketImpresso
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** A versão do protocolo da rede local. */
const val VERSAO_DO_PROTOCOLO = 1

// Chaves das mensagens trocadas na rede local.
private const val VERSAO = "versao"
private const val WINDOWS_ID = "windows_id"
private const val WINDOWS_NOME = "windows_nome"
private const val SAL = "sal"
private const val CELULAR_ID = "celular_id"
private const val CELULAR_NOME = "celular_nome"
private const val PEDIDO_ID = "pedido_id"
private const val ESTADIA_ID = "estadia_id"
private const val ORIGEM = "origem"
private const val AUTORIZADO_POR = "autorizado_por"
private const val TICKET = "ticket"
private const val DOCUMENTO = "documento"
private const val RESULTADO = "resultado"
private const val MOTIVO = "motivo"
private const val DESAFIO = "desafio"
private const val IMPRESSO = "impresso"
private const val FALHOU = "falhou"

// Campos do ticket.
private const val REDE = "rede"
private const val UNIDADE = "unidade"
private const val PLACA = "placa"
private const val ENTRADA = "entrada"
private const val NUMERO = "numero"
private const val CODIGO_RETIRADA = "codigo_retirada"
private const val QR = "qr"
private const val AVISOS = "avisos"
private const val ENDERECO = "endereco"
private const val VEICULO = "veiculo"
private const val SAIDA = "saida"

/**
 * Keys must match the ones ticketDeJson reads. A null qr, veiculo or saida is written as JSON
 * null, which textoOuNulo reads back as null.
 */
internal fun ticketEmJson(ticket: TicketImpresso): JsonObject = buildJsonObject {
    put(REDE, ticket.rede)
    put(UNIDADE, ticket.unidade)
    put(PLACA, ticket.placa)
    put(ENTRADA, ticket.entrada)
    put(NUMERO, ticket.numero)
    put(CODIGO_RETIRADA, ticket.codigoRetirada)
    put(QR, ticket.qr)
    putJsonArray(AVISOS) { ticket.avisos.forEach { add(JsonPrimitive(it)) } }
    putJsonArray(ENDERECO) { ticket.endereco.forEach { add(JsonPrimitive(it)) } }
    put(VEICULO, ticket.veiculo)
    put(SAIDA, ticket.saida)
}

/**
 * Every text field must be a JSON string. Endereco may be absent, but an explicit null fails in
 * jsonArray.
 */
internal fun ticketDeJson(json: JsonObject): TicketImpresso = TicketImpresso(
    rede = json.texto(REDE),
    unidade = json.texto(UNIDADE),
    placa = json.texto(PLACA),
    entrada = json.texto(ENTRADA),
    numero = json.texto(NUMERO),
    codigoRetirada = json.texto(CODIGO_RETIRADA),
    qr = json.textoOuNulo(QR),
    avisos = json.textos(AVISOS),
    // Sem o campo, fica sem endereço.
    endereco = json[ENDERECO]?.let { json.textos(ENDERECO) } ?: emptyList(),
    veiculo = json.textoOuNulo(VEICULO),
    saida = json.textoOuNulo(SAIDA),
)

/**
 * The field is required. A single non-string element, null included, fails the whole list.
 */
private fun JsonObject.textos(nome: String): List<String> =
    getValue(nome).jsonArray.map { it.jsonPrimitive.texto() }

/**
 * Lê um pacote da rede. Devolve nulo se o texto não for um objeto JSON deste jeito.
 */
internal fun <T> lerJson(texto: String, montar: (JsonObject) -> T): T? = try {
    // jsonObject throws IllegalArgumentException for arrays and primitives, and getValue throws
    // NoSuchElementException for missing keys. Both end as null.
    montar(Json.parseToJsonElement(texto).jsonObject)
} catch (e: IllegalArgumentException) {
    null // Texto que não é JSON, ou é JSON de verdade, mas não é deste jeito.
} catch (_: NoSuchElementException) {
    null // Faltou uma chave obrigatória.
}

// `content` aceita número e booleano calado; aqui só vale texto.
private fun JsonPrimitive.texto(): String {
    // Rejects {"placa": 123} instead of reading it as "123". The IllegalArgumentException makes
    // lerJson return null.
    require(isString)
    return content
}

internal fun JsonObject.texto(nome: String): String = getValue(nome).jsonPrimitive.texto()

/**
 * O campo do pacote, ou nulo quando falta ou vem nulo.
 */
internal fun JsonObject.presente(nome: String): JsonElement? = this[nome]?.takeIf { it !is JsonNull }

/**
 * A missing or null field gives null, but a number or object here still throws.
 */
internal fun JsonObject.textoOuNulo(nome: String): String? = presente(nome)?.jsonPrimitive?.texto()

/**
 * Um número que venha como texto é recusado.
 */
internal fun JsonObject.inteiro(nome: String): Int {
    val primitivo = getValue(nome).jsonPrimitive
    // Rejects "5" sent as text.
    require(!primitivo.isString)
    // A non-integer such as 2.5 throws NumberFormatException, a subclass of
    // IllegalArgumentException, so lerJson yields null.
    return primitivo.int
}
