package com.normetra.operador.consulta

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A janela do histórico de visitas: trinta dias.
 */
internal val JANELA_DO_HISTORICO: Duration = 30.toDuration(DurationUnit.DAYS)

/**
 * A janela em dias.
 */
private const val DIAS_DA_JANELA = 30

/**
 * Paging starts at 1. Both page values are kept as text, not numbers.
 */
private const val PRIMEIRA_PAGINA = "1"
private const val POR_PAGINA = "50"

/** O status HTTP de sucesso. */
private const val HTTP_OK = 200

private const val SEM_PERMANENCIA = "—"

private const val SO_ONLINE = "Histórico disponível só online."
private const val ILEGIVEL = "Não foi possível ler o histórico."

/**
 * Public, unlike the other constants here, so code outside this file can use these names.
 */
const val ENTRADA_POR = "operador_entrada_nome"
const val SAIDA_POR = "operador_saida_nome"

/**
 * As mensagens para os códigos de erro do histórico.
 */
internal val ERROS: Map<String, String> = mapOf(
    "placa_invalida" to "Placa fora do formato para o histórico.",
    // Os dois códigos dão a mesma mensagem.
    "periodo_invalido" to "O servidor recusou o período do histórico.",
    "pagina_invalida" to "O servidor recusou o período do histórico.",
    "sem_permissao" to "Seu papel nesta unidade não permite ver o histórico.",
    "unidade_desconhecida" to "Unidade não encontrada no servidor.",
)

/**
 * Devolve o texto do campo, ou `null` quando ele não veio ou é nulo.
 */
internal fun JsonObject.textoOpcional(nome: String): String? = this[nome]?.jsonPrimitive?.contentOrNull
