package com.normetra.operador.recibo

import com.normetra.ticket.ConteudoDoRecibo
import com.normetra.ticket.TomadorDoRecibo

/**
 * O recibo de uma estadia, do jeito que o aparelho o montou.
 */
sealed interface ReciboNoAparelho {
  /** Não há recibo para a estadia pedida. */
  data object Fora : ReciboNoAparelho

  /** A estadia ainda não teve baixa. */
  data object SemBaixa : ReciboNoAparelho

  /** A estadia não tem cobrança para o recibo; só o tomador gravado. */
  data class SemCobranca(val tomador: TomadorDoRecibo) : ReciboNoAparelho

  /** O recibo montado, e o tomador como está gravado. */
  data class Completo(val conteudo: ConteudoDoRecibo, val tomador: TomadorDoRecibo) : ReciboNoAparelho
}
