/*
 * Shared message saying that only the first copy was printed.
 */
@file:JvmName("ImpressaoDoServidorViewModelKt")

package com.normetra.operador.documento

const val SO_A_PRIMEIRA_VIA =
    "Só a primeira via saiu."
