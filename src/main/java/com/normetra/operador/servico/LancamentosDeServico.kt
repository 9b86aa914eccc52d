package com.normetra.operador.servico

import kotlin.time.Instant

/**
 * Onde o caixa lança serviço numa estadia, sem conhecer a implementação por baixo.
 */
interface LancamentosDeServico {
    /**
     * The caller supplies agora, so the entry's time comes from outside.
     */
    suspend fun lancar(
        estadiaId: String,
        servicoId: String,
        quantidade: QuantidadeDoServico,
        agora: Instant,
    ): ResultadoDoLancamento
}
