package com.normetra.operador.caixa

/**
 * O registro da sangria e do suprimento.
 */
interface RegistroDeMovimento {

    /**
     * Grava o movimento no caixa.
     *
     * @return o id do movimento.
     */
    suspend fun movimentar(
        caixaId: String,
        tipo: TipoDeMovimento,
        valor: Long,
        motivo: String,
    ): String
}
