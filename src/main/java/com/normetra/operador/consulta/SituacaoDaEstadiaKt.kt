@file:JvmName("SituacaoDaEstadiaKt")

package com.normetra.operador.consulta

import kotlin.time.Duration.Companion.seconds

/**
 * Quanto se espera pela situação da estadia.
 */
val PRAZO_DA_SITUACAO = 3.seconds

/**
 * Only these two reply status codes are named in this file.
 */
private const val HTTP_OK = 200
private const val HTTP_NAO_ENCONTRADO = 404

/**
 * O código devolvido quando a estadia não é conhecida.
 */
private const val ESTADIA_DESCONHECIDA = "estadia_desconhecida"
