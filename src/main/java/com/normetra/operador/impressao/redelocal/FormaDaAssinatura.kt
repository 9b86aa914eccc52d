package com.normetra.operador.impressao.redelocal

/**
 * Como o corpo de uma mensagem é assinado e conferido.
 */
sealed interface FormaDaAssinatura {
  /** Nome do cabeçalho que a forma usa. */
  val cabecalho: String

  /** O que vai no cabeçalho. */
  fun assinar(corpo: String): String

  /** Confere a assinatura recebida para o corpo. */
  fun confere(corpo: String, assinatura: String?): Boolean
}
