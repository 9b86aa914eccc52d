package com.normetra.operador.caixa

/**
 * Uma linha de dinheiro na tela, com rótulo, valor, motivo, hora e se tem comprovante.
 */
data class LinhaDoMovimento(
    val rotulo: String,
    val valor: Long,
    val motivo: String,
    val hora: String,
    val id: String,
    val temComprovante: Boolean
)
