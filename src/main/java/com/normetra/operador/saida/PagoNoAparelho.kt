package com.normetra.operador.saida

/**
 * Um pagamento feito no próprio aparelho, já confirmado, ligado à cobrança que ele quitou.
 */
internal class PagoNoAparelho(
    /** A identidade do pagamento. */
    val id: String,
    /** A cobrança que ele confirmou. */
    val cobrancaId: String,
    /** O quanto entrou, já em texto. */
    val valor: String,
)
