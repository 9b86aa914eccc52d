/*
 * Two-digit zero padding shared by the unit's time formatting.
 */
@file:JvmName("HorarioDaUnidadeKt")

package com.normetra.operador.patio

private const val DIGITOS = 2

/** Zero à esquerda até os dois dígitos (`9` vira `09`). */
fun Int.comDoisDigitos(): String = toString().padStart(DIGITOS, '0')
