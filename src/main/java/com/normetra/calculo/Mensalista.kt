package com.normetra.calculo

/**
 * Calcula a estadia de um mensalista.
 *
 * O tempo fora da janela do plano, até a tolerância, não é cobrado e só gera a
 * linha do contrato. Acima dela, os minutos fora viram uma estadia avulsa,
 * cobrada pela tabela, e entram como a linha de avulso.
 */
fun calcularMensalista(e: EstadiaDeMensalista): ResultadoMensalista {
    val estadia = e.estadia
    minutos(estadia.entradaMs, estadia.saidaMs)

    val (inicioFora, duracaoFora) = JanelaDoPlano.ler(e.plano)
        .foraDoHorario(estadia.entradaMs, estadia.saidaMs, zona(estadia.fuso))
    val foraMin = minutosComecados(duracaoFora)

    val contrato = LinhaMensalista(LinhaMensalista.CONTRATO, valor = 0)
    // A stay exactly at the tolerance is still free: with a tolerance of 10, exactly 10 minutes
    // outside yields only the contract line and value 0.
    if (foraMin <= e.plano.toleranciaForaHorarioMin) {
        return ResultadoMensalista(valor = 0, minutosForaHorario = foraMin, detalhamento = listOf(contrato))
    }

    // Charged as a separate stay covering only the minutes outside the window.
    val avulso = calcular(avulso(estadia, inicioFora, foraMin))
    val linhas = listOf(
        contrato,
        LinhaMensalista(
            linha = LinhaMensalista.AVULSO,
            minutos = foraMin,
            valor = avulso.valor,
            detalhamento = avulso.detalhamento,
        ),
    )
    // The contract line is always 0, so the total is the avulso value alone.
    return ResultadoMensalista(valor = avulso.valor, minutosForaHorario = foraMin, detalhamento = linhas)
}

/**
 * A mesma estadia, restrita ao tempo fora do plano: começa em [inicioMs], dura
 * [minutosFora] minutos e só mantém as dinâmicas que se aplicam a contratos.
 */
private fun avulso(e: Estadia, inicioMs: Long, minutosFora: Int): Estadia {
    val tabela = e.tabela
    return e.copy(
        entradaMs = inicioMs,
        saidaMs = inicioMs + minutosFora * 60_000L,
        tabela = tabela.copy(0),
        dinamicas = e.dinamicas.filter { it.aplicaContratos },
    )
}
