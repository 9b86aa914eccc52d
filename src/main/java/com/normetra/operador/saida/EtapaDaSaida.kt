package com.normetra.operador.saida

import com.normetra.dominio.TecladoDePlaca
import com.normetra.operador.desconto.DescontosDaCobranca
import com.normetra.operador.dinheiro.MeioDePagamento
import com.normetra.operador.dinheiro.ValorDigitado

/**
 * Each step of the exit flow is one variant; a `when` over this sealed type must cover them all.
 */
sealed interface EtapaDaSaida {

    /** Teclado para localizar o carro pela placa. */
    data class Busca(val teclado: TecladoDePlaca = TecladoDePlaca()) : EtapaDaSaida

    /** Calculando o que o carro deve. */
    data object Calculando : EtapaDaSaida

    /** Saída que o operador não pode seguir. */
    data class Impedida(
        val mensagem: String,
        val naoReceba: Boolean = false
    ) : EtapaDaSaida

    /** Carro já quitado: libera sem recebimento. */
    data class JaPaga(
        val estadiaId: String,
        val placa: String?,
        val numeroTicket: String,
        val gravando: Boolean = false,
        val erro: String? = null,
        val avisoDoTicket: String? = null,
        /** Outros cartões EM ABERTO que o cliente também trouxe nesta saída. */
        val outrosRegistros: List<String> = emptyList(),
        val mensalista: Boolean = false,
        /** Aviso mostrado quando o diário mensalista vai ser encerrado aqui. */
        val avisoDoMensalista: String? = null,
        /** O diário deste carro já teve baixa na entrada. */
        val baixaNaEntrada: Boolean = false
    ) : EtapaDaSaida

    /** O operador cobra e libera pela mesma tecla. */
    data class Cobranca(
        val estadiaId: String,
        val placa: String?,
        val numeroTicket: String,
        val entrada: String,
        val permanencia: String,
        val linhas: List<LinhaDaCobranca>,
        /** Total a cobrar (o que sobra da reabertura, o que vale sem ela). */
        val total: Long,
        val recebido: ValorDigitado,
        val sugestoes: List<Long>,
        val gravando: Boolean = false,
        val erro: String? = null,
        val avisoDaTabela: String? = null,
        val destinos: List<DestinoDoCarro> = emptyList(),
        val destino: DestinoDoCarro? = null,
        val treinamento: Boolean = false,
        /** Ticket perdido e descontos desta cobrança. */
        val opcoes: OpcoesDaCobranca = OpcoesDaCobranca(),
        /** Quanto se cobraria sem o desconto manual. */
        val valorBruto: Long = total,
        /** Valor tirado pelo desconto manual. */
        val manualDescontado: Long = 0L,
        val avisoDaReabertura: String? = null,
        val avisoDoMensalista: String? = null,
        val valorDosServicos: Long = 0L,
        val meio: MeioDePagamento = MeioDePagamento.DINHEIRO,
        val saida: String = "",
        /** Dois meios no mesmo carro, guardados em `partes`. */
        val misto: Boolean = false,
        /** Partes já registradas do pagamento misto. */
        val partes: List<ParteDoPagamento> = emptyList(),
        val avisoDoTicket: String? = null,
        /** Outros cartões EM ABERTO que o cliente também trouxe nesta saída. */
        val outrosRegistros: List<String> = emptyList(),
        /** Preenchida quando este carro saiu alguma vez e voltou. */
        val reabertura: DiferencaDaReabertura? = null,
        /** Total da estadia inteira, inclusive o que já foi pago antes. */
        val totalDaEstadia: Long = total,
        val mensalista: Boolean = false
    ) : EtapaDaSaida {
        /** Reabertura cuja diferença zerou: o carro sai sem nada a receber. */
        val semRecebimento: Boolean get() = reabertura != null && total == 0L
        /** Linhas do total da estadia e do que já foi pago antes da reabertura. */
        val linhasDaReabertura: List<LinhaDaCobranca>
            get() = reabertura?.let {
                // The earlier payment is stored negative so that it reads as a deduction. Example:
                // a stay of 3000 with 2000 paid before shows 3000 and -2000.
                listOf(
                    LinhaDaCobranca("Total da estadia", it.totalDaEstadia),
                    LinhaDaCobranca("Já pago antes da reabertura", -it.pagoAntes))
            } ?: emptyList()
        /**
         * With a reopening, `total` holds only the difference still owed, so the label tells it
         * apart from the full stay.
         */
        val rotuloDoTotal: String
            get() = if (reabertura != null) "A cobrar" else "Total"
        val ticketPerdido: Boolean get() = opcoes.ticketPerdido
        val descontos: DescontosDaCobranca get() = opcoes.descontos

        /** Todos os meios de pagamento. */
        val meios: List<MeioDePagamento> get() = MeioDePagamento.entries

        /**
         * Whether the method is cash comes from `meio` itself.
         */
        val emDinheiro: Boolean get() = meio.emDinheiro
        /** Total menos as partes já pagas. */
        val restante: Long get() = total - partes.sumOf { it.valor }
        /** Enquanto houver saldo aberto no misto, a tela digita o valor que falta. */
        val digitaValor: Boolean get() = if (misto) restante > 0 else emDinheiro

        /** No misto, soma dos trocos das partes quando não há saldo aberto; em dinheiro, o
         *  recebido menos o total, se não ficar negativo. */
        val troco: Long? get() = when {
            // In the mixed mode, change is only reported once the parts cover the total exactly;
            // while a balance is open it is null. Example: total 5000 paid as 3000 plus 2000 gives
            // a remainder of 0 and the change of both parts summed.
            misto -> if (restante == 0L) partes.sumOf { it.troco } else null
            // Payment methods other than cash never give change.
            !emDinheiro -> 0L
            else -> (recebido.centavos - total).takeIf { it >= 0 }
        }

        /**
         * The BUSCAR destination is checked first, so it takes precedence over the "no charge"
         * label even when a reopening has zeroed the difference.
         */
        val rotuloDaAcao: String get() =
            if (destino == DestinoDoCarro.BUSCAR)
                /**
                 * With nothing to charge, only the retrieval is requested.
                 */
                if (total > 0) "Receber e pedir retirada" else "Pedir retirada"
            else if (total > 0) "Receber e liberar saída"
            else if (semRecebimento) "Encerrar sem cobrança"
            else "Liberar saída"
    }

    /** Pagamento e saída registrados. */
    data class Concluida(
        val placa: String?,
        val total: Long,
        val recebido: Long?,
        val troco: Long,
        val entrega: String? = null,
        val retirada: String? = null,
        val pagaAntes: Boolean = false,
        val meio: MeioDePagamento? = null,
        val partes: List<ParteDoPagamento> = emptyList(),
        val reabertura: DiferencaDaReabertura? = null,
        val semCobranca: Boolean = false,
        val baixaNaEntrada: Boolean = false
    ) : EtapaDaSaida {
        /**
         * The title depends on whether a retrieval was recorded, not on the amount charged.
         */
        val titulo: String get() = if (retirada == null) "Saída registrada" else "Pagamento registrado"
        val textoDaReabertura: String? get() = reabertura?.let {
            TextosDaReabertura.concluida(it, semCobranca)
        }
        /**
         * Without a charge, only the exit is sent, so the text leaves out charge and payment.
         */
        val textoDoEnvio: String get() = if (semCobranca)
            "A saída sobe para o servidor assim que houver conexão."
        else
            "A cobrança, o pagamento e a saída sobem para o servidor assim que houver conexão."
    }
}
