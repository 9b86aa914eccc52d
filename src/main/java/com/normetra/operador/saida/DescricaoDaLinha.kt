/*
 * Turns a calculation Linha into a Portuguese display label chosen by its linha code.
 */
package com.normetra.operador.saida

import com.normetra.calculo.Linha

object DescricaoDaLinha {

    /**
     * Unknown codes are shown as the raw code. The period suffix appears only when janela exceeds
     * 1, so janela 2 gives "Faixa inicial · período 2". A discount whose tipo has no manual label
     * shows "Desconto".
     */
    fun de(linha: Linha): String = when (linha.linha) {
        "fracao_adicional" -> "${linha.quantidade} × fração adicional"
        "faixa_inicial" -> "Faixa inicial" + if (linha.janela > 1) " · período ${linha.janela}" else ""
        "minutos_gratis" -> "${linha.quantidade} min grátis"
        "teto" -> "Limite do período"
        "pernoite" -> "${linha.quantidade} × pernoite"
        "desconto" -> rotulosDoManual[linha.tipo] ?: "Desconto"
        "ticket_perdido" -> "Ticket perdido"
        "valor_fixo_periodo" -> "Valor fixo do período"
        "tolerancia" -> "Dentro da tolerância"
        "preco_dinamico" -> "Preço dinâmico"
        else -> linha.linha
    }
}
