package com.normetra.operador.servico

/** O que o lançamento precisa saber de uma estadia. */
internal class EstadiaDoLancamento(
    val status: String,
    val treinamento: Long,
)
