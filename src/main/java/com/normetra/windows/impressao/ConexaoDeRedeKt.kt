/*
 * Holds a connection time limit of 3000 milliseconds, that is three seconds.
 */
package com.normetra.windows.impressao

private const val PRAZO_DA_CONEXAO_MS = 3000
