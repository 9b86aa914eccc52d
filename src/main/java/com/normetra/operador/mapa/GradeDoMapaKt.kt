@file:JvmName("GradeDoMapaKt")

package com.normetra.operador.mapa

/** O grid precisa de ao menos uma coluna, largura de tela que for. */
private const val MINIMO_DE_COLUNAS = 1
