package com.normetra.operador.saida

/** Uma linha da cobrança. */
data class LinhaDaCobranca(val descricao: String, val valor: Long)
