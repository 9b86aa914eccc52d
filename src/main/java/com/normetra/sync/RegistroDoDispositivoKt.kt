@file:JvmName("RegistroDoDispositivoKt")

package com.normetra.sync

internal val CAMINHO_DO_REGISTRO = listOf("v1", "dispositivos")

// Status do registro: 201 quando o aparelho foi criado agora, 200 quando já existia.
internal const val HTTP_CRIADO = 201

/**
 * 200 still counts as Registrado, with primeiroRegistro false.
 */
internal const val HTTP_JA_EXISTIA = 200
