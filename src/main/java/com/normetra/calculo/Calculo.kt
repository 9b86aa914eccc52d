package com.normetra.calculo

import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/** Chaves das linhas do resultado. */
private const val LINHA_TOLERANCIA = "tolerancia"
private const val LINHA_MINUTOS_GRATIS = "minutos_gratis"
private const val LINHA_TETO = "teto"
private const val LINHA_DINAMICO = "preco_dinamico"
private const val LINHA_DESCONTO = "desconto"
private const val LINHA_TICKET_PERDIDO = "ticket_perdido"
private const val LINHA_PERNOITE = "pernoite"
private const val LINHA_VALOR_FIXO = "valor_fixo_periodo"

/** Milissegundos em um minuto. */
const val MS_POR_MINUTO = 60_000L

/** Minutos em uma hora. */
const val MINUTOS_POR_HORA = 60

/** Escala intermediaria do preco dinamico. */
private const val ESCALA_DINAMICO = 1_000_000L

/** Dias em uma semana. */
const val DIAS_POR_SEMANA = 7

/** Hora do dia no formato `HH:MM`, para ler a janela das regras. */
private val PADRAO_HORA = Regex("""^([01]\d|2[0-3]):([0-5]\d)$""")

/** Milissegundos em um dia. */
private const val MS_POR_DIA = 86_400_000L

/**
 * Calcula o valor de uma estadia.
 *
 * Passos, na ordem: tolerancia e periodo total; selecao da faixa por
 * data/hora de entrada; carencia; cobranca de tempo por tipo; preco
 * dinamico sobre o valor base; desconto; ticket perdido.
 */
fun calcular(e: Estadia): Resultado {
    val permanencia = minutos(e.entradaMs, e.saidaMs)

    // Tolerancia: periodo maximo que nao gera cobranca.
    if (permanencia <= e.tabela.toleranciaEntradaMin) {
        // A stay equal to the tolerance is still free.
        return Resultado(0L, listOf(Linha(LINHA_TOLERANCIA, 0, 0, "", 0L)))
    }

    // Faixa vigente na entrada, por categoria, setor, dia e horario.
    val regras = selecionar(e.tabela.regras, e.categoria, e.setor, entradaLocal(e.entradaMs, e.fuso))
    val especial = periodoEspecial(e, permanencia, regras)
    val r = Acumulador()
    var cobravel = especial.cobravel

    // Minutos gratis sao abatidos do tempo apenas se informados no
    // desconto escolhido; os demais tipos entram em aplicarDescontos.
    e.desconto?.takeIf { it.tipo == "minutos_gratis" }?.let {
        r.somar(Linha(LINHA_MINUTOS_GRATIS, 0, it.minutos, "", 0L))
        // Free minutes come off the time left after the special period; the teto there still
        // counts the full stay.
        cobravel = maxOf(cobravel - it.minutos, 0)
    }

    cobrarComPeriodoEspecial(r, cobravel, permanencia, especial, regras, e.tabela.arredondamento)

    // The dynamic price works on the base before discounts, and ticket perdido comes last.
    aplicarDinamico(r, e.dinamicas, e.unidade)
    aplicarDescontos(r, e.desconto, e.descontosManuais)

    if (e.ticketPerdido) aplicarTicketPerdido(r, e.tabela, regras)

    return Resultado(r.valor, r.linhas)
}

/** Minutos cobraveis entre entrada e saida, arredondando pra cima. */
fun minutos(entradaMs: Long, saidaMs: Long): Int {
    val duracao = saidaMs - entradaMs
    if (duracao < 0) throw PermanenciaNegativa()
    // E.g. 60_001 ms is 2 minutes and 0 ms is 0.
    return minutosComecados(duracao)
}

/** Qualquer fracao de minuto conta como minuto inteiro. */
fun minutosComecados(duracaoMs: Long): Int =
    ((duracaoMs + MS_POR_MINUTO - 1) / MS_POR_MINUTO).toInt()

/** Carrega o fuso da tabela; id invalido e erro de dado, nao de codigo. */
fun zona(fuso: String): TimeZone =
    try {
        TimeZone.of(fuso)
    } catch (e: Throwable) {
        throw FusoInvalido(fuso)
    }

/** Dia da semana (0=domingo) e minuto do dia da entrada, no fuso do estacionamento. */
private fun entradaLocal(entradaMs: Long, fuso: String): EntradaLocal {
    val local = Instant.fromEpochMilliseconds(entradaMs).toLocalDateTime(zona(fuso))
    // isoDayNumber runs from 1 (Monday) to 7 (Sunday); the remainder turns Sunday into 0 and keeps
    // Monday to Saturday as 1 to 6.
    val diaSemana = local.dayOfWeek.isoDayNumber % DIAS_POR_SEMANA
    return EntradaLocal(diaSemana, local.hour * MINUTOS_POR_HORA + local.minute)
}

/**
 * Mantem, por tipo de regra, so as mais especificas que valeram na
 * entrada.
 */
private fun selecionar(
    todas: List<Regra>,
    categoria: String,
    setor: String,
    entrada: EntradaLocal,
): Map<String, List<Regra>> {
    // One unsupported type fails the whole table, even if that rule would not match this stay.
    todas.firstOrNull { it.tipo !in Regra.SUPORTADAS }?.let { throw RegraNaoSuportada(it.tipo) }
    return todas
        .filter { regra -> valeNaEntrada(regra, categoria, setor, entrada) }
        .groupBy { it.tipo }
        .mapValues { (_, doTipo) ->
            val maior = doTipo.maxOf { especificidade(it) }
            // All ties are kept, since faixa_inicial needs several bands of equal specificity;
            // single-rule types use first().
            doTipo.filter { especificidade(it) == maior }
        }
}

private fun valeNaEntrada(r: Regra, categoria: String, setor: String, entrada: EntradaLocal): Boolean {
    // Um campo vazio e curinga: a regra vale pra qualquer categoria/setor.
    if (r.categoria.isNotEmpty() && r.categoria != categoria) return false
    if (r.setor.isNotEmpty() && r.setor != setor) return false
    if (r.diasSemana.isNotEmpty() && entrada.diaSemana !in r.diasSemana) return false
    return when {
        // These types always pass the filter, but a malformed window still throws.
        janelaCoberta(r) -> {
            // A janela so e validada aqui; a cobertura e conferida em periodoEspecial.
            lerJanela(r)
            true
        }
        else -> dentroDaJanela(r, entrada.minutoDoDia)
    }
}

/** Tipos cuja janela nao filtra o horario de entrada. */
private fun janelaCoberta(r: Regra): Boolean =
    r.tipo == "pernoite" || r.tipo == "valor_fixo_periodo"

/** Janela da regra em minutos do dia; exige inicio e fim. */
private fun lerJanela(r: Regra): Pair<Int, Int> {
    if (r.horaInicio.isEmpty() || r.horaFim.isEmpty()) {
        throw TabelaIncompleta("janela de horário sem início ou fim")
    }
    return lerJanela(r.horaInicio, r.horaFim)
}

/** Converte inicio e fim no formato `HH:MM` em minutos do dia. */
fun lerJanela(horaInicio: String, horaFim: String): Pair<Int, Int> =
    minutoDoDia(horaInicio) to minutoDoDia(horaFim)

/** Se o minuto cai na janela da regra; sem horario, vale o dia todo. */
private fun dentroDaJanela(r: Regra, minuto: Int): Boolean {
    if (r.horaInicio.isEmpty() && r.horaFim.isEmpty()) return true
    // Once either time is set both are required. 22:00-06:00 gives 1320 and 360, so 23:20 and
    // 01:40 match; equal start and end match no minute.
    val (inicio, fim) = lerJanela(r)
    // Janela que cruza a meia-noite comeca tarde e termina cedo.
    return if (inicio <= fim) minuto in inicio until fim
    else minuto >= inicio || minuto < fim
}

private fun minutoDoDia(hora: String): Int {
    // Hours need two digits, so 9:00 throws ValorInvalido while 09:00 is 540.
    val (h, m) = PADRAO_HORA.matchEntire(hora)?.destructured ?: throw ValorInvalido(hora)
    return h.toInt() * MINUTOS_POR_HORA + m.toInt()
}

/** Quanto mais campos preenchidos, mais especifica a regra. */
private fun especificidade(r: Regra): Int =
    listOf(r.categoria.isNotEmpty(), r.setor.isNotEmpty(), r.diasSemana.isNotEmpty(), r.horaInicio.isNotEmpty())
        .count { it }

/**
 * Divide a permanencia em janelas do periodo do teto (ou uma so, sem
 * teto) e soma o valor de cada uma, limitado ao teto.
 */
private fun cobrarTempo(
    r: Acumulador,
    permanencia: Int,
    regras: Map<String, List<Regra>>,
    arredondamento: String,
) {
    val teto = regras["teto_periodo"]?.first()
    // E.g. 1500 minutes with a 24 h teto: windows of 1440 and 60, each priced again from the first
    // band.
    val janela = teto?.periodoHoras?.times(60) ?: permanencia

    var numero = 1
    var restante = permanencia
    while (restante > 0) {
        val parcial = Acumulador()
        // numero goes in the janela position, so each line records its window.
        cobrarJanela(parcial, minOf(restante, janela), numero, regras, arredondamento)
        parcial.linhas.forEach(r::somar)
        // The negative line pulls that window down to teto.valor; cheaper windows are untouched.
        if (teto != null && parcial.valor > teto.valor) {
            r.somar(Linha(LINHA_TETO, numero, 0, "", teto.valor - parcial.valor))
        }
        numero++
        restante -= janela
    }
}

/**
 * Cobra uma janela do tempo: ate a `minutos_ate` da faixa inicial cai na
 * faixa vigente; acima cobra a faixa inicial inteira e as fracoes do excesso.
 */
private fun cobrarJanela(
    r: Acumulador,
    permanencia: Int,
    janela: Int,
    regras: Map<String, List<Regra>>,
    arredondamento: String,
) {
    val faixas = (regras["faixa_inicial"] ?: throw TabelaIncompleta("sem faixa inicial"))
        .sortedBy { it.minutosAte }
    val ultima = faixas.last()

    // Dentro das faixas, cobra so a faixa em que a permanencia cai.
    if (permanencia <= ultima.minutosAte) {
        // Bands are open at the start and closed at the end: with 0-60 and 60-120, 60 minutes
        // falls in the first and 61 in the second.
        val faixa = faixas.firstOrNull { it.minutosDe < permanencia && permanencia <= it.minutosAte }
            ?: throw TabelaIncompleta("nenhuma faixa para $permanencia min")
        r.somar(Linha("faixa_inicial", janela, 0, "", faixa.valor))
        return
    }

    r.somar(Linha("faixa_inicial", janela, 0, "", ultima.valor))
    val fracao = (regras["fracao_adicional"]
        ?: throw TabelaIncompleta("sem fração adicional depois de ${ultima.minutosAte} min"))
        .first()
    // Excess 25 with fracaoMin 15: fracao_acima gives 2, fracao_abaixo 1, minuto 25, since minuto
    // ignores the size.
    val quantidade = contarFracoes(permanencia - ultima.minutosAte, fracao.fracaoMin, arredondamento)
    // Only fracao_abaixo can yield zero here; then no line is added.
    if (quantidade > 0) {
        r.somar(Linha("fracao_adicional", janela, quantidade, "", quantidade * fracao.valor))
    }
}

/** Quantas fracoes cobrar num excesso; cada modo arredonda de um jeito. */
private fun contarFracoes(excesso: Int, tamanho: Int, arredondamento: String): Int =
    when (arredondamento) {
        "minuto" -> excesso
        "fracao_acima" -> (excesso + tamanho - 1) / tamanho
        "fracao_abaixo" -> excesso / tamanho
        else -> throw RegraNaoSuportada("arredondamento $arredondamento")
    }

/** So a de maior prioridade entra; as demais sao descartadas. */
private fun aplicarDinamico(r: Acumulador, dinamicas: List<RegraDinamica>, u: Unidade) {
    // On a tie in prioridade, maxByOrNull keeps the first in the list; an empty list leaves value
    // and lines untouched.
    val regra = dinamicas.maxByOrNull { it.prioridade } ?: return
    // Every effect below lands on ESCALA_DINAMICO times a money value: multiplicador 10_000 gives
    // exactly base, acrescimo_pct 100_000 adds a tenth of base, and acrescimo_valor or valor_fixo
    // 100 stands for one unit.
    val base = r.valor

    // Tudo na escala do dinamico pra nao truncar antes do arredondamento final.
    val bruto = when (regra.efeito) {
        "multiplicador" -> base * regra.valor * 100L
        "acrescimo_pct" -> base * ESCALA_DINAMICO + base * regra.valor
        "acrescimo_valor" -> base * ESCALA_DINAMICO + regra.valor * 10_000L
        "valor_fixo" -> regra.valor * 10_000L
        else -> throw RegraNaoSuportada("efeito ${regra.efeito}")
    }

    // Limita o valor entre os multiplicadores minimo e maximo da unidade.
    val aplicado = bruto.coerceIn(
        base * u.multMin * 100L,
        base * u.multMax * 100L,
    )
    // The bounds are base * multMin / 10_000 and base * multMax / 10_000, so 8_000 and 15_000 mean
    // 0.8x and 1.5x; coerceIn throws if multMin exceeds multMax.
    val novo = arredondar(aplicado, ESCALA_DINAMICO)
    // The line carries only the difference, so r.valor ends at novo; it is negative when the
    // effect lowers the price.
    r.somar(Linha(LINHA_DINAMICO, 0, 0, "", novo - r.valor))
}

/**
 * Um desconto percentual, por valor ou de preco fixo por vez; o de minutos
 * gratis sai em calcular, antes da cobranca do tempo. Os descontos manuais
 * empilham por cima, todos negativos.
 */
private fun aplicarDescontos(r: Acumulador, escolhido: Desconto?, manuais: List<DescontoManual>) {
    if (escolhido != null && escolhido.tipo != "minutos_gratis") {
        val desconto = when (escolhido.tipo) {
            "percentual" -> arredondar(r.valor * escolhido.valor, 10_000L)
            "valor" -> escolhido.valor
            "preco_fixo" -> maxOf(r.valor - escolhido.valor, 0L)
            else -> throw RegraNaoSuportada("desconto ${escolhido.tipo}")
        }
        // Capping at the current total keeps it from going below zero; preco_fixo brings the total
        // down to its valor, or leaves it if already lower.
        r.somar(Linha(LINHA_DESCONTO, 0, 0, escolhido.tipo, -minOf(desconto, r.valor)))
    }
    for (d in manuais) {
        // Each manual discount is capped by what is left, so after the total reaches zero the rest
        // record zero.
        r.somar(Linha(LINHA_DESCONTO, 0, 0, d.tipo, -minOf(d.valor, r.valor)))
    }
}

private fun aplicarTicketPerdido(r: Acumulador, t: Tabela, regras: Map<String, List<Regra>>) {
    val alvo = when (t.ticketPerdidoRegra) {
        "calculado_mais_fixo" ->
            r.valor + (t.valorTicketPerdido ?: throw TabelaIncompleta("sem valor_ticket_perdido"))
        "valor_fixo" ->
            maxOf(r.valor, t.valorTicketPerdido ?: throw TabelaIncompleta("sem valor_ticket_perdido"))
        "diaria" -> (regras["diaria"] ?: throw TabelaIncompleta("sem regra diaria")).first().valor
        else -> throw RegraNaoSuportada("ticket perdido ${t.ticketPerdidoRegra}")
    }
    // The total becomes alvo after discounts: diaria can lower the price, and calculado_mais_fixo
    // adds to the discounted value.
    r.somar(Linha(LINHA_TICKET_PERDIDO, 0, 0, "", alvo - r.valor))
}

/**
 * Pernoite e valor fixo de periodo sao janelas em horario local, nao em
 * minutos corridos; por isso a conta usa o fuso e o calendario.
 */
private fun periodoEspecial(e: Estadia, permanencia: Int, regras: Map<String, List<Regra>>): Especial {
    // zona() already ran on this id in entradaLocal, so an invalid fuso has raised FusoInvalido
    // before this point.
    val zona = TimeZone.of(e.fuso)

    val pernoite = regras["pernoite"]?.first()
    val noites = pernoite?.let { noitesCobertas(e.entradaMs, e.saidaMs, it, zona) } ?: emptyList()
    val valorPernoite = pernoite?.valor ?: 0L

    val fixo = regras["valor_fixo_periodo"]?.first()
    val fim = fixo?.let { janelaDaEntrada(e.entradaMs, it, zona) }
    val valorFixo = fixo?.valor ?: 0L

    // They only clash when both actually apply to this stay; a table may hold both types.
    if (noites.isNotEmpty() && fim != null) {
        throw RegraNaoSuportada("pernoite e valor_fixo_periodo na mesma estadia")
    }

    if (noites.isNotEmpty()) {
        val dentro = noites.sumOf { it.second - it.first }
        // Covered time is rounded down to whole minutes while the stay was rounded up, so less
        // time is removed. E.g. entry 20:00, exit 07:30, night 22:00-06:00: 690 - 480 = 210
        // minutes billable.
        val fora = permanencia - (dentro / MS_POR_MINUTO).toInt()
        return Especial(fora, Linha(LINHA_PERNOITE, 0, noites.size, "", noites.size * valorPernoite))
    }
    if (fim != null) {
        // So o tempo depois do fim da janela e cobrado.
        val depois = minutos(fim, maxOf(fim, e.saidaMs))
        return Especial(depois, Linha(LINHA_VALOR_FIXO, 0, 0, "", valorFixo))
    }
    return Especial(permanencia, null)
}

/** Milissegundos do dia em que a janela comeca e acaba, pelo calendario local. */
private fun ocorrencia(diaMs: Long, r: Regra, zona: TimeZone): Pair<Long, Long> {
    val (inicio, fim) = lerJanela(r)
    val data = Instant.fromEpochMilliseconds(diaMs).toLocalDateTime(zona).date
    return ocorrenciaInstante(data, zona, inicio, dias = 0) to
        ocorrenciaInstante(data, zona, fim, dias = if (fim <= inicio) 1 else 0)
}

/** Toda janela de pernoite inteiramente dentro da estadia, em ordem. */
private fun noitesCobertas(entradaMs: Long, saidaMs: Long, r: Regra, zona: TimeZone): List<Pair<Long, Long>> =
    generateSequence(entradaMs - MS_POR_DIA) { it + MS_POR_DIA }
        .takeWhile { it <= saidaMs }
        .map { ocorrencia(it, r, zona) }
        // Janela que atravessa a borda da estadia nao conta.
        .filter { (inicio, fim) -> inicio >= entradaMs && fim <= saidaMs }
        .toList()

/** Fim da janela que contem a entrada, se houver. */
private fun janelaDaEntrada(entradaMs: Long, r: Regra, zona: TimeZone): Long? =
    listOf(entradaMs - MS_POR_DIA, entradaMs)
        .map { ocorrencia(it, r, zona) }
        .firstOrNull { (inicio, fim) -> entradaMs in inicio until fim }
        ?.second

/**
 * Cobranca por tempo quando ha periodo especial: o tempo coberto sai do calculo
 * e o que resta e cobrado, mais o teto do periodo limitando o valor base.
 */
private fun cobrarComPeriodoEspecial(
    r: Acumulador,
    cobravel: Int,
    permanencia: Int,
    e: Especial,
    regras: Map<String, List<Regra>>,
    arredondamento: String,
) {
    val linha = e.linha ?: return cobrarTempo(r, cobravel, regras, arredondamento)
    // The remainder is charged as a single window, without the per-period split of cobrarTempo.
    if (cobravel > 0) cobrarJanela(r, cobravel, 1, regras, arredondamento)
    r.somar(linha)

    // O teto vale por periodo comecado da permanencia inteira.
    val teto = (regras["teto_periodo"] ?: return).first()
    val janela = teto.periodoHoras * MINUTOS_POR_HORA
    // Started periods of the whole stay, not of the remainder: 1500 min with a 24 h teto gives
    // (1500 + 1439) / 1440 = 2 periods.
    val limite = (permanencia + janela - 1) / janela * teto.valor
    if (r.valor > limite) r.somar(Linha(LINHA_TETO, 0, 0, "", limite - r.valor))
}

/** Instante do `minuto` do dia `data` somado de `dias`, no fuso dado. */
private fun ocorrenciaInstante(data: LocalDate, zona: TimeZone, minuto: Int, dias: Int): Long {
    val dia = data.plus(dias, DateTimeUnit.DAY)
    val inicio = LocalDateTime(dia, LocalTime(minuto / MINUTOS_POR_HORA, minuto % MINUTOS_POR_HORA))
    return inicio.toInstant(zona).toEpochMilliseconds()
}
