package com.normetra.operador.saida

import com.normetra.calculo.Resultado
import com.normetra.calculo.ResultadoMensalista
import com.normetra.operador.desconto.DescontosDaCobranca
import com.normetra.operador.servico.ServicoLancado
import kotlin.time.Instant

/**
 * Resultado do cálculo da saída: o valor calculado, ou um impedimento com a
 * mensagem para o operador.
 */
sealed interface CalculoDaSaida {
    /**
     * Valor já calculado pela tabela.
     */
    data class Calculado(
        val estadia: EstadiaParaSaida,
        val entradaEm: Instant,
        val versaoId: String,
        val resultado: Resultado,
        val saidaEm: Instant,
        val tabelaPosterior: Boolean = false,
        val opcoes: OpcoesDaCobranca = OpcoesDaCobranca(),
        /** Resultado do mensalista, quando houver. */
        val mensalista: ResultadoMensalista? = null,
        /** Serviços lançados nesta estadia; a soma entra no total. */
        val servicos: List<ServicoLancado> = emptyList(),
        /** Cobranças anteriores a este cálculo. */
        val cobradoAntes: CobradoAntes = CobradoAntes.NADA,
    ) : CalculoDaSaida {
        /** Opção de ticket perdido escolhida na cobrança. */
        val ticketPerdido: Boolean get() = opcoes.ticketPerdido

        /** Descontos escolhidos nas opções da cobrança. */
        val descontos: DescontosDaCobranca get() = opcoes.descontos

        /** Valor absoluto descontado desse tipo. */
        fun descontado(
            tipo: String,
        ): Long = -resultado.detalhamento
            .filter { it.linha == "desconto" && it.tipo == tipo }
            .sumOf { it.valor }

        /** Valor absoluto de todos os descontos. */
        val totalDescontado: Long
            get() = -resultado.detalhamento
                .filter { it.linha == "desconto" }
                .sumOf { it.valor }

        /** O que o carro deveria ter pago se nenhum desconto fosse dado. */
        val valorBruto: Long get() = resultado.valor + totalDescontado

        /** Soma dos serviços lançados. */
        val valorDosServicos: Long get() = servicos.sumOf { it.valorTotal }

        /** Estadia e serviços: o que o carro fica devendo. */
        val totalDaEstadia: Long get() = resultado.valor + valorDosServicos

        /** Já pago em cobranças anteriores. */
        val pagoAntes: Long get() = cobradoAntes.pago

        /** `true` quando há valor já pago a descontar: cobra-se a diferença. */
        val cobraADiferenca: Boolean get() = pagoAntes > 0

        /** Diferença a cobrar: estadia e serviços menos o já pago. Nunca
         * sai negativo. */
        val total: Long get() = maxOf(totalDaEstadia - pagoAntes, 0)

        /** Total da estadia versus já pago; `null` quando não há diferença
         * a cobrar. */
        val reabertura: DiferencaDaReabertura?
            get() = DiferencaDaReabertura(
                totalDaEstadia,
                pagoAntes,
            ).takeIf { cobraADiferenca }

        /** O valor pago antes já cobre a estadia, sem desconto escolhido
         * nem manual: não há cobrança nova. */
        val semCobrancaNova: Boolean
            get() = cobraADiferenca && total == 0L &&
                descontos.escolhido == null &&
                descontos.manual == null
    }

    /** Estadia já paga. Mensalista de baixa na entrada cai aqui com a
     * mensagem dedicada: é só liberar o carro. */
    data class JaPaga(val estadia: EstadiaParaSaida) : Impedimento {
        /**
         * A getter, so the text is re-read from estadia.baixaNaEntrada each time. A monthly holder
         * cleared on entry gets the release instruction instead of the paid-stay notice.
         */
        override val mensagem: String get() =
            if (estadia.baixaNaEntrada) "Mensalista: sem cobrança. É só liberar o carro."
            else "Estadia já paga."
    }

    /** Estadia que não está mais no pátio. */
    data object EstadiaNaoEncontrada : Impedimento {
        /**
         * Fixed text, since this impediment carries no data about the stay.
         */
        override val mensagem = "Esta estadia não está mais no pátio."
    }

    /**
     * Without a published price table, no value can be computed for any stay of the unit.
     */
    data object SemTabela : Impedimento {
        override val mensagem = "Unidade sem tabela de preço publicada."
    }

    /**
     * Estadia de mensalista cujo contrato não está neste aparelho.
     */
    data object ContratoForaDoAparelho : Impedimento {
        /**
         * The message asks for a sync because this stay cannot be priced until the contract is on
         * this device.
         */
        override val mensagem =
            "Estadia de mensalista: o contrato não está neste aparelho. Sincronize e tente de novo."
    }

    /** O valor não pôde ser calculado; [motivo] diz por quê. */
    data class NaoCalculavel(
        val motivo: String?,
    ) : Impedimento {
        /**
         * Built from motivo on each read, between a fixed prefix and a closing period.
         */
        override val mensagem get() = "Não foi possível calcular o valor: $motivo."
    }

    /**
     * Nested and sealed, so a `when` over CalculoDaSaida can cover Calculado plus every impediment
     * exhaustively, and each impediment must supply a message.
     */
    sealed interface Impedimento : CalculoDaSaida {
        /**
         * Text shown to the operator as is; each impediment defines its own.
         */
        val mensagem: String
    }
}
