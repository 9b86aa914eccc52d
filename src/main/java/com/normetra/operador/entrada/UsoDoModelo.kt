package com.normetra.operador.entrada

/** O uso acumulado de um modelo: quantas vezes foi registrado e quando foi a última. Ver [UsoDoCatalogoLocal]. */
data class UsoDoModelo(val contagem: Int, val ultimoUsoMs: Long)
