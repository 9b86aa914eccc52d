/*
 * Defines a file-private column spacing constant, set to one.
 */
package com.normetra.operador.impressao

private const val ESPACO_ENTRE_AS_COLUNAS = 1
