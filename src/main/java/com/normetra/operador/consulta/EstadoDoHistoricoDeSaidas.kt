package com.normetra.operador.consulta

/**
 * O que a tela mostra: as saídas do [dia] (ou, filtrado por placa, as dos 4 dias
 * até essa data) e quais datas dá para pedir. Não avança para o amanhã.
 */
data class EstadoDoHistoricoDeSaidas(
    val dia: DiaDoHistorico,
    val hoje: DiaDoHistorico,
    val saidas: List<SaidaNoHistorico> = emptyList(),
    val total: Int = 0,
    val carregando: Boolean = true,
    val carregandoMais: Boolean = false,
    val erro: String? = null,
    val digitada: String = "",
    val placa: String = ""
) {
    val filtrada get() = placa.isNotEmpty()
    val ehHoje get() = dia == hoje
    val podeAvancar get() = dia < hoje
    /**
     * Pages remain while fewer rows are loaded than the reported total.
     */
    val temMais get() = saidas.size < total
    /**
     * This is empty only once loading ends without an error, so a failure never reads as no exits.
     */
    val vazio get() = !carregando && erro == null && saidas.isEmpty()

    val periodo: String
        get() = when {
            // This case is checked first, so a plate filter shows the range even on today.
            filtrada -> "${dia.primeiroDia(true).rotulo} a ${dia.rotulo}"
            ehHoje -> "Hoje, ${dia.rotulo}"
            dia == hoje.anterior -> "Ontem, ${dia.rotulo}"
            else -> "${dia.diaDaSemana}, ${dia.rotulo}"
        }

    /** A frase que aparece quando o dia não tem nada (conforme a sessão é com ou sem placa). */
    val semSaidas
        get() = if (filtrada) "Nenhuma saída com esta placa nos 4 dias até ${dia.rotulo}."
                else "Nenhuma saída neste dia."
}
