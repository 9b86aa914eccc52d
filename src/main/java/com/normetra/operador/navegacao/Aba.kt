/*
 * Defines the five navigation tabs as enum constants; their declaration order sets each ordinal.
 */
package com.normetra.operador.navegacao

enum class Aba { INICIO, ENTRADA, FILA, CONSULTA, MAPA }
