/*
 * Tests the parking fee calculation. calcular takes an Estadia, built from entry and exit in epoch
 * milliseconds, a time zone, a vehicle type, a Tabela and a Unidade, and returns a total plus a
 * breakdown of Linha entries. The fixtures share one base table of two time bands and a 30-minute
 * fraction, and the tests cover grace time and band limits, rounding modes, a per-period cap,
 * rules chosen by entry hour and weekday, dynamic pricing, discounts, lost tickets, overnight
 * stays, monthly plans and picking the table version in force at entry.
 */
package com.normetra.calculo

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * Used both to turn local times into instants and as the stay's zone, so every hour written in
 * these tests is a local hour in this zone.
 */
private const val FUSO = "America/Sao_Paulo"

/** Instante local no fuso do estacionamento; 2024-03-04 é uma segunda-feira. */
private fun em(dia: Int, hora: Int, minuto: Int = 0): Long =
    LocalDateTime(2024, 3, dia, hora, minuto).toInstant(TimeZone.of(FUSO)).toEpochMilliseconds()

/**
 * One minute in milliseconds; stays are built as entrada + minutos * MIN.
 */
private const val MIN = 60_000L

/**
 * Bands of 0–60 min for 1000 and 60–120 min for 1500, then 500 per extra 30-minute fraction beyond
 * the last band.
 */
private val FAIXAS = listOf(
    Regra("faixa_inicial", minutosDe = 0, minutosAte = 60, valor = 1000),
    Regra("faixa_inicial", minutosDe = 60, minutosAte = 120, valor = 1500),
    Regra("fracao_adicional", fracaoMin = 30, valor = 500),
)

/**
 * The default rounds fractions up; a lost ticket uses the valor_fixo rule with 2000 as the fixed
 * value.
 */
private fun tabela(regras: List<Regra> = FAIXAS, arredondamento: String = "fracao_acima") =
    Tabela(10, arredondamento, valorTicketPerdido = 2000, ticketPerdidoRegra = "valor_fixo", regras = regras)

/**
 * Both multipliers are 1.0, so dynamic pricing cannot change the total unless a test passes
 * another Unidade.
 */
private val UNIDADE = Unidade(multMin = lerFator("1.0"), multMax = lerFator("1.0"))

/**
 * Defaults to Monday 10:00 local; the exit is entry plus the given minutes.
 */
private fun estadia(minutos: Long, entrada: Long = em(4, 10), t: Tabela = tabela()) =
    Estadia(entrada, entrada + minutos * MIN, FUSO, "carro", "A", t, UNIDADE)

class CalculoTest {

    @Test
    fun `calcula a estadia pela faixa inicial e pelas fracoes do excesso`() {
        // 3h10: a última faixa (120 min) e 70 min de excesso em frações de 30, arredondadas pra cima.
        val r = calcular(estadia(190))
        // Worked out: 190 min falls past the last band, so it costs 1500, and the 70-minute excess
        // is ceil(70/30) = 3 fractions × 500 = 1500, giving 3000 in total; the breakdown line
        // records the count 3.
        assertEquals(3000, r.valor)
        assertEquals(
            listOf(Linha("faixa_inicial", 1, 0, "", 1500), Linha("fracao_adicional", 1, 3, "", 1500)),
            r.detalhamento,
        )
    }

    @Test
    fun `tolerancia e limites das faixas`() {
        // Ten minutes or less costs nothing.
        assertEquals(0, calcular(estadia(10)).valor)
        // Fração de minuto conta como minuto inteiro: 10 min e 1 ms já saem da tolerância.
        val entrada = em(4, 10)
        assertEquals(1000, calcular(estadia(0).copy(saidaMs = entrada + 10 * MIN + 1)).valor)
        // At exactly 60 min the stay is still in the first band; 61 min moves it into the 1500
        // band.
        assertEquals(1000, calcular(estadia(60)).valor)
        assertEquals(1500, calcular(estadia(61)).valor)
        // An exit earlier than the entry throws PermanenciaNegativa instead of returning a value.
        assertFailsWith<PermanenciaNegativa> { calcular(estadia(0).copy(saidaMs = entrada - 1)) }
    }

    @Test
    fun `arredondamento das fracoes do excesso`() {
        // Rounding down counts floor(70/30) = 2 fractions; the minuto mode charges 500 for each of
        // the 70 excess minutes, giving 36500; an unknown mode throws.
        assertEquals(1500 + 2 * 500, calcular(estadia(190, t = tabela(arredondamento = "fracao_abaixo"))).valor)
        assertEquals(1500 + 70 * 500, calcular(estadia(190, t = tabela(arredondamento = "minuto"))).valor)
        assertFailsWith<RegraNaoSuportada> { calcular(estadia(190, t = tabela(arredondamento = "hora"))) }
        // Sem fração adicional, passar da última faixa é tabela incompleta.
        assertFailsWith<TabelaIncompleta> { calcular(estadia(190, t = tabela(FAIXAS.take(2)))) }
    }

    @Test
    fun `o teto limita cada periodo e o periodo seguinte recomeca da faixa inicial`() {
        val comTeto = tabela(FAIXAS + Regra("teto_periodo", periodoHoras = 24, valor = 5000))
        // 25 h: a primeira janela de 24 h custaria 23500 e fica em 5000; a hora seguinte, 1000.
        val r = calcular(estadia(25 * 60, t = comTeto))
        // Worked out: 25 h is 1500 min. The first 1440 min cost 1500 + (1320/30 = 44) × 500 =
        // 23500, which the cap cuts to 5000, so the teto line is −18500. The last 60 min restart
        // at the first band for 1000, giving 6000.
        assertEquals(6000, r.valor)
        assertEquals(Linha("teto", 1, 0, "", 5000 - 23500), r.detalhamento[2])
        assertEquals(Linha("faixa_inicial", 2, 0, "", 1000), r.detalhamento[3])
    }

    @Test
    fun `a regra vale pela hora e pelo dia da entrada no fuso da unidade`() {
        // The night window crosses midnight; diasSemana 0 applies on 3 March 2024, the Sunday
        // before the Monday fixture.
        val noturna = Regra("faixa_inicial", horaInicio = "22:00", horaFim = "06:00", minutosAte = 60, valor = 800)
        val domingo = Regra("faixa_inicial", diasSemana = listOf(0), minutosAte = 60, valor = 600)
        val t = tabela(FAIXAS + noturna + domingo)
        assertEquals(1000, calcular(estadia(30, em(4, 12), t)).valor)
        assertEquals(800, calcular(estadia(30, em(4, 23, 30), t)).valor)
        // Janela que cruza a meia-noite; e 01:40 local é 04:40 UTC.
        assertEquals(800, calcular(estadia(30, em(5, 1, 40), t)).valor)
        // Exactly 06:00 is already outside the night window, so the end hour is exclusive.
        assertEquals(1000, calcular(estadia(30, em(5, 6, 0), t)).valor)
        // Sunday noon picks the Sunday band.
        assertEquals(600, calcular(estadia(30, em(3, 12), t)).valor)
        // An unknown zone id, an hour written without two digits and an unknown rule type each
        // fail with their own exception.
        assertFailsWith<FusoInvalido> { calcular(estadia(30, t = t).copy(fuso = "Lua/Base")) }
        val malFormada = noturna.copy(horaInicio = "9:00")
        assertFailsWith<ValorInvalido> { calcular(estadia(30, t = tabela(FAIXAS + malFormada))) }
        assertFailsWith<RegraNaoSuportada> { calcular(estadia(30, t = tabela(FAIXAS + Regra("happy_hour", valor = 1)))) }
    }

    @Test
    fun `o preco dinamico de maior prioridade vale dentro dos multiplicadores da unidade`() {
        val unidade = Unidade(multMin = lerFator("0.8"), multMax = lerFator("1.5"))
        val dobro = RegraDinamica(1, "multiplicador", lerFator("2.0"))
        val maisDoisEMeio = RegraDinamica(5, "acrescimo_valor", lerFator("2.50"))
        val base = estadia(190).copy(unidade = unidade)
        // Both dynamic rules are given, but only the one with priority 5 applies: an increase of
        // 2.50 on 3000 gives 3250.
        assertEquals(3250, calcular(base.copy(dinamicas = listOf(dobro, maisDoisEMeio))).valor)
        // 2x passa do máximo de 1,5x da unidade.
        val r = calcular(base.copy(dinamicas = listOf(dobro)))
        // Doubling would give 6000, but the unit's maximum of 1.5 caps it at 4500; the last
        // breakdown line holds the 1500 added.
        assertEquals(4500, r.valor)
        assertEquals(Linha("preco_dinamico", 0, 0, "", 1500), r.detalhamento.last())
        // A 10 % increase on 3000 gives 3300.
        assertEquals(3300, calcular(base.copy(dinamicas = listOf(RegraDinamica(1, "acrescimo_pct", lerFator("10.0"))))).valor)
    }

    @Test
    fun `descontos e ticket perdido`() {
        val base = estadia(190) // 3000
        // A 10.00 percent discount takes 3000 to 2700; preco_fixo replaces the total with 1200.
        assertEquals(2700, calcular(base.copy(desconto = Desconto("percentual", lerDinheiro("10.00")))).valor)
        assertEquals(1200, calcular(base.copy(desconto = Desconto("preco_fixo", 1200))).valor)
        // Minutos grátis saem do tempo: 190 - 70 = 120 min, a última faixa.
        assertEquals(1500, calcular(base.copy(desconto = Desconto("minutos_gratis", minutos = 70))).valor)
        // Descontos manuais empilham, mas o total nunca fica negativo.
        val manuais = listOf(DescontoManual("cortesia", 2500), DescontoManual("cortesia", 2500))
        val r = calcular(base.copy(descontosManuais = manuais))
        assertEquals(0, r.valor)
        // The first manual discount takes the full 2500, and the second is cut to 500 so the total
        // stops at 0.
        assertEquals(listOf(-2500L, -500L), r.detalhamento.filter { it.linha == "desconto" }.map { it.valor })
        // Ticket perdido vem por último: valor_fixo é o maior entre o calculado e o fixo.
        assertEquals(3000, calcular(base.copy(ticketPerdido = true)).valor)
        // With valor_fixo the fee is the larger of computed and fixed: 3000 beats 2000, while a
        // 30-minute stay computes 1000 and so pays 2000. calculado_mais_fixo adds them: 3000 +
        // 2000.
        assertEquals(2000, calcular(estadia(30).copy(ticketPerdido = true)).valor)
        val maisFixo = base.tabela.copy(ticketPerdidoRegra = "calculado_mais_fixo")
        assertEquals(5000, calcular(base.copy(tabela = maisFixo, ticketPerdido = true)).valor)
    }

    @Test
    fun `pernoite tira as noites inteiras do tempo cobrado`() {
        val pernoite = Regra("pernoite", horaInicio = "22:00", horaFim = "06:00", valor = 2000)
        // 20:00 às 07:30: 690 min, 480 cobertos pela noite, 210 cobrados (1500 + 3 frações) mais a noite.
        val r = calcular(estadia(690, em(4, 20), tabela(FAIXAS + pernoite)))
        // Worked out: 20:00 to 07:30 is 690 min, and the 22:00–06:00 night covers 480 of them. The
        // remaining 210 min cost 1500 + ceil(90/30) = 3 × 500 = 3000, plus the 2000 night, for
        // 5000.
        assertEquals(5000, r.valor)
        assertEquals(Linha("pernoite", 0, 1, "", 2000), r.detalhamento.last())
        // Saindo antes do fim da noite, ela não conta e tudo é cobrado por tempo.
        assertEquals(1500 + 15 * 500, calcular(estadia(9 * 60 + 30, em(4, 20), tabela(FAIXAS + pernoite))).valor)
    }

    @Test
    fun `mensalista paga so o tempo fora do plano acima da tolerancia`() {
        // Weekdays 1 to 5, 08:00 to 18:00, with 15 minutes allowed outside those hours before
        // anything is charged.
        val plano = Plano(diasSemana = listOf(1, 2, 3, 4, 5), horaInicio = "08:00", horaFim = "18:00", toleranciaForaHorarioMin = 15)
        val dentro = calcularMensalista(EstadiaDeMensalista(estadia(250, em(4, 7, 50)), plano))
        // 07:50 to 12:00 leaves 10 min outside the plan, which is within the 15-minute allowance,
        // so the charge is 0 and the 10 minutes are still reported.
        assertEquals(ResultadoMensalista(0, 10, listOf(LinhaMensalista("contrato", valor = 0))), dentro)
        // 07:00 às 12:00: 60 min fora, cobrados como avulso sem a tolerância da tabela.
        val fora = calcularMensalista(EstadiaDeMensalista(estadia(300, em(4, 7)), plano))
        // 07:00 to 12:00 leaves 60 min outside, charged at the first band even though the table
        // itself would let 10 minutes go free.
        assertEquals(1000, fora.valor)
        assertEquals(60, fora.minutosForaHorario)
        // No sábado o plano não vale: tudo é fora.
        assertEquals(1500, calcularMensalista(EstadiaDeMensalista(estadia(90, em(9, 10)), plano)).valor)
        // A plan whose end hour equals its start hour is rejected.
        assertFailsWith<PlanoInvalido> { calcularMensalista(EstadiaDeMensalista(estadia(90), plano.copy(horaFim = "08:00"))) }
    }

    @Test
    fun `escolhe a versao da tabela vigente na entrada`() {
        val entrada = Instant.parse("2024-03-04T13:00:00Z")
        fun v(id: String, inicio: String, fim: String? = null, prioridade: Int = 0, daUnidade: Boolean = false) =
            VersaoCandidata(id, prioridade, daUnidade, Instant.parse(inicio), fim?.let(Instant::parse))
        val antiga = v("antiga", "2024-01-01T00:00:00Z", fim = "2024-03-04T13:00:00Z")
        val geral = v("geral", "2024-02-01T00:00:00Z")
        val daUnidade = v("unidade", "2024-02-15T00:00:00Z", daUnidade = true)
        val futura = v("futura", "2024-04-01T00:00:00Z")
        // antiga ends exactly at the entry and is left out, so its end is exclusive. geral and
        // unidade are both in force, and the unit's own version wins. With only a future version,
        // that one is returned with the flag true; with no candidate, null.
        assertEquals(VersaoEscolhida("unidade", false), versaoDaEstadia(entrada, listOf(antiga, geral, daUnidade, futura)))
        assertEquals(VersaoEscolhida("futura", true), versaoDaEstadia(entrada, listOf(antiga, futura)))
        assertEquals(null, versaoDaEstadia(entrada, listOf(antiga)))
    }
}
