package com.normetra.operador.desconto

import com.normetra.calculo.Desconto

/**
 * Um desconto que já entrou no carrinho: tipo, referência, nome e a regra aplicada.
 */
data class DescontoEscolhido(
    val tipo: TipoDoEscolhido,
    val referenciaId: String,
    val nome: String,
    val regra: Desconto,
) {
    /** A descrição da regra. */
    val descricao: String
        get() = RegraDoDesconto.descricao(regra)
}
