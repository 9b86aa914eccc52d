package com.normetra.operador.saida

import com.normetra.calculo.Estadia
import com.normetra.calculo.EstadiaDeMensalista
import com.normetra.calculo.Resultado
import com.normetra.calculo.ResultadoMensalista
import com.normetra.calculo.calcular
import com.normetra.calculo.calcularMensalista
import com.normetra.dados.StatusDaEstadia
import com.normetra.dados.Timestamptz
import kotlin.time.Instant

/**
 * Orquestra a apuração da cobrança de uma estadia, reunindo a montagem da
 * [Estadia] (via [calcularMensalista] quando a estadia é de mensalista e via
 * [calcular] no avulso) e o tratamento do resultado.
 *
 * @param fonte leitura orquestrada dos dados da apuração.
 * @param unidadeId unidade da operação, usada para buscar a tabela e os multiplicadores.
 * @param fuso fuso horário repassado ao motor de cálculo.
 */
class CalculadoraDaSaida(
    private val fonte: FonteDaSaida,
    private val unidadeId: String,
    private val fuso: String,
) {
    suspend fun calcular(
        estadiaId: String,
        saidaEm: Instant,
        opcoes: OpcoesDaCobranca = OpcoesDaCobranca(),
    ): CalculoDaSaida {
        val estadia = fonte.estadia(estadiaId) ?: return CalculoDaSaida.EstadiaNaoEncontrada
        // A stay already paid, or settled at entry, returns JaPaga before any table lookup, so it
        // is never charged again.
        if (estadia.status == StatusDaEstadia.PAGA.valor || estadia.baixaNaEntrada) {
            return CalculoDaSaida.JaPaga(estadia)
        }
        // An unreadable entry time is reported as NaoCalculavel rather than thrown.
        val entradaEm = Timestamptz.ler(estadia.entradaEm)
            ?: return CalculoDaSaida.NaoCalculavel("hora da entrada fora do formato")
        try {
            val tabela = fonte.tabelaDaEntrada(unidadeId, entradaEm, estadia.tabelaPrecoVersaoId)
                ?: return CalculoDaSaida.SemTabela
            val base = Estadia(
                entradaMs = entradaEm.toEpochMilliseconds(),
                saidaMs = saidaEm.toEpochMilliseconds(),
                fuso = fuso,
                categoria = estadia.categoriaVeiculoId ?: SEM_FILTRO,
                setor = estadia.setorId ?: SEM_FILTRO,
                tabela = tabela.tabela,
                unidade = fonte.multiplicadores(unidadeId),
                desconto = opcoes.descontos.escolhido?.regra,
                descontosManuais = listOfNotNull(opcoes.descontos.manual?.paraMotor()),
                ticketPerdido = opcoes.ticketPerdido,
            )
            // A monthly stay with no contract available stops with ContratoForaDoAparelho instead
            // of falling back to the walk-in price.
            val motor = if (estadia.mensalista) {
                mensalista(estadia.id, base)
                    ?: return CalculoDaSaida.ContratoForaDoAparelho
            } else {
                null
            }
            val resultado = motor?.let {
                // The contract result is reshaped into a plain Resultado by concatenating each
                // segment's breakdown in order, so both paths yield the same type.
                Resultado(it.valor, it.detalhamento.flatMap { segmento -> segmento.detalhamento })
            } ?: calcular(base)
            return CalculoDaSaida.Calculado(
                estadia = estadia,
                entradaEm = entradaEm,
                versaoId = tabela.versaoId,
                resultado = resultado,
                saidaEm = saidaEm,
                tabelaPosterior = tabela.posteriorAEntrada,
                opcoes = opcoes,
                mensalista = motor,
                servicos = fonte.servicosDaEstadia(estadia.id).orEmpty(),
                cobradoAntes = fonte.cobradoAntes(estadia.id) ?: CobradoAntes.NADA,
            )
        } catch (motivo: IllegalArgumentException) {
            // Only IllegalArgumentException becomes NaoCalculavel, and its message may be null.
            // Other exceptions propagate.
            return CalculoDaSaida.NaoCalculavel(motivo.message)
        }
    }

    /** Apura a estadia com o contrato do mensalista; nulo se o contrato não estiver disponível. */
    private suspend fun mensalista(estadiaId: String, base: Estadia): ResultadoMensalista? {
        // The contract's dinamicas replace those in base, and every other field is kept.
        val contrato = fonte.contratoDaEstadia(estadiaId) ?: return null
        return calcularMensalista(
            EstadiaDeMensalista(base.copy(dinamicas = contrato.dinamicas), contrato.plano),
        )
    }

    /** Categoria ou setor ausente vira filtro vazio no motor. */
    private companion object {
        const val SEM_FILTRO = ""
    }
}
