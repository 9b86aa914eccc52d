package com.normetra.operador.fila

/** O que a tela mostra de um pedido: origem, marca/modelo/cor, vaga e quem aceitou. */
data class DetalhesDoPedido(
    val origem: String?,
    val marca: String?,
    val modelo: String?,
    val cor: String?,
    val vaga: String?,
    val aceitoPor: String?,
    // O código de retirada da estadia, quando houver.
    val codigoRetirada: String? = null,
    // Quem está na vez, quando houver.
    val naVezDe: String? = null,
)
