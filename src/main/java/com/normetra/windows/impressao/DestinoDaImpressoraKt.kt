/*
 * Constants for building and parsing destination ids, and for checking network addresses and TCP
 * port numbers.
 */
package com.normetra.windows.impressao

import kotlin.text.Regex

internal const val PREFIXO_DA_FILA = "windows:"

internal const val PREFIXO_DA_REDE = "rede:"

internal const val SEPARADOR_DA_PORTA = ':'

private const val PORTA_DA_TERMICA_NA_REDE = 9100

internal val PORTAS_TCP = 1..65535

internal val ENDERECO_VALIDO = Regex("[A-Za-z0-9.-]+")
