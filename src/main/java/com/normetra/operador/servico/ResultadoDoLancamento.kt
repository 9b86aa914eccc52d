package com.normetra.operador.servico

/**
 * Every outcome of a posting. Only Lancado carries data; the rest are refusals.
 */
sealed interface ResultadoDoLancamento {
    data class Lancado(val servico: ServicoLancado) : ResultadoDoLancamento

    /** A estadia não foi encontrada. */
    data object EstadiaDesconhecida : ResultadoDoLancamento

    /** O serviço não está disponível. */
    data object ServicoIndisponivel : ResultadoDoLancamento

    /** O carro não está no pátio. */
    data object ForaDoPatio : ResultadoDoLancamento

    /** O valor é grande demais para ser lançado. */
    data object ValorGrandeDemais : ResultadoDoLancamento
}
