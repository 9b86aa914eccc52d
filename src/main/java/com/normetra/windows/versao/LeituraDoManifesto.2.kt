package com.normetra.windows.versao

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

private val ALGORITMO_DA_ASSINATURA = "Ed25519"

/* O nome do arquivo publicado: sem separadores de pasta, começando por letra ou número e
   terminado em ".zip". */
internal val ARQUIVO_PUBLICADO = Regex("[A-Za-z0-9][A-Za-z0-9._-]*\\.zip")

/* A impressão digital (SHA-256) publicada: sessenta e quatro dígitos hexadecimais minúsculos. */
internal val SHA256_PUBLICADO = Regex("[0-9a-f]{64}")

/* O identificador de um comando: letras minúsculas, números e hífens, até sessenta caracteres. */
internal val ID_DO_COMANDO = Regex("[a-z0-9-]{1,60}")

/* A chave do manifesto onde ficam os comandos publicados. */
private const val PASTA_DOS_COMANDOS = "comandos"

/**
 * Only a JSON string counts. A missing key gives null, and so does a number, boolean, JSON null or
 * nested value under that key.
 */
internal fun JsonObject.texto(nome: String): String? =
    (this[nome] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * A quoted number is refused, and a fraction or a value beyond the Long range also gives null.
 */
internal fun JsonObject.inteiro(nome: String): Long? =
    (this[nome] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
