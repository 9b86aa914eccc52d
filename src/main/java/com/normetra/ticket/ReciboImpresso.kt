/*
 * Builds a printed, non-fiscal payment receipt for a parking stay as an ordered list of ticket
 * blocks. `blocos()` unpacks the `ConteudoDoRecibo` and appends its parts in a fixed order:
 * header, stay period, charge lines, payment methods, the receipt declaration, then the QR strip
 * and footer. Private helpers format each part. Every date is shown in the unit's time zone, which
 * is read once into `fuso` when the object is built. Companion helpers drop blank fields, pair
 * fields two per line, and turn durations and service quantities into text.
 */
package com.normetra.ticket

import com.normetra.dominio.DocumentoDoCliente
import com.normetra.dominio.ValorEmReais
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime

/**
 * Service quantities come in thousandths, so 1000 means exactly one unit.
 */
private const val MILESIMOS_POR_UNIDADE = 1_000L
private const val CASAS_DA_QUANTIDADE = 3
private const val MINUTOS_POR_HORA = 60L
/**
 * Used to round elapsed time up to whole minutes.
 */
private const val MILISSEGUNDOS_POR_MINUTO = 60_000L
private const val DOIS_DIGITOS = 2
private const val CAMPOS_POR_PAR = 2

/**
 * Recibo de pagamento não fiscal, montado a partir do [ConteudoDoRecibo].
 * [emitidoEm] é o momento de emissão do recibo, não o de entrada.
 */
data class ReciboImpresso(
    val conteudo: ConteudoDoRecibo,
    val tomador: TomadorDoRecibo,
    val emitidoEm: Instant,
) : DocumentoImpresso {

    /** Todas as datas saem no fuso da unidade, não no do aparelho. */
    private val fuso = TimeZone.of(conteudo.unidade.fusoHorario)

    override val qr: String
        get() = conteudo.qr

    override val descricao: String
        get() = listOfNotNull("recibo", conteudo.estadia.numeroTicket).joinToString(" ")

    override fun blocos(): List<BlocoDoTicket> {
        // This destructuring depends on the component order of `ConteudoDoRecibo`: rede, unidade,
        // estadia, cobranca, pagamentos, qr.
        val (rede, unidade, estadia, cobranca, pagamentos, qr) = conteudo
        val total = ValorEmReais.formatar(cobranca.valorTotal)
        // The payment fields are built once and used in two places, the paired lines under the
        // total and the QR strip, so both show the same labels and amounts.
        val meios = pagamentos.map { pagamento ->
            BlocoDoTicket.Campo(rotuloDoMeio(pagamento.meio), ValorEmReais.formatar(pagamento.valor))
        }
        // Uses the issue instant, not the entry time, and appears both in the QR strip and in the
        // footer.
        val emitido = "Emitido em ${dataEHora(emitidoEm)}"

        return buildList {
            add(BlocoDoTicket.Titulo(rede))

            // The header block is added only when at least one unit identification line is left
            // after blank values are dropped.
            cabecalho(unidade).takeIf { it.isNotEmpty() }?.let { add(BlocoDoTicket.Partes(it)) }

            if (estadia.treinamento) {
                add(BlocoDoTicket.Destaque("TREINAMENTO · SEM VALOR"))
            }

            add(BlocoDoTicket.Faixa(invertido = TITULO, aviso = NAO_FISCAL))

            // Ticket number and plate, with blank ones dropped; if only one is left, it prints as
            // a single field rather than a pair.
            addAll(emPares(listOfNotNull(
                campoInformado("Ticket", estadia.numeroTicket),
                campoInformado("Placa", estadia.placa),
            )))
            addAll(periodo(estadia))

            add(BlocoDoTicket.Separador)
            // The printed order is gross parking value, each service, discounts, total.
            add(BlocoDoTicket.Campo(ROTULO_ESTACIONAMENTO, ValorEmReais.formatar(cobranca.valorBruto)))
            cobranca.servicos.forEach { servico ->
                add(BlocoDoTicket.Campo(rotuloDoServico(servico), ValorEmReais.formatar(servico.valor)))
            }
            // O desconto sai com sinal de menos.
            if (cobranca.valorDescontos > 0) {
                // The formatter receives the negated amount; when discounts are zero or below, no
                // line is printed.
                add(BlocoDoTicket.Campo(ROTULO_DESCONTOS, ValorEmReais.formatar(-cobranca.valorDescontos)))
            }
            add(BlocoDoTicket.SemFaixa(BlocoDoTicket.ValorEmLinha(ROTULO_TOTAL, total)))
            // Payment methods print two per line.
            emPares(meios).forEach { add(BlocoDoTicket.SemFaixa(it)) }

            add(BlocoDoTicket.Separador)
            add(BlocoDoTicket.Texto(declaracao(cobranca)))

            add(
                BlocoDoTicket.FaixaDoQr(
                    conteudo = qr,
                    linhas = linhasDaFaixa(total, meios, emitido),
                ),
            )
            add(BlocoDoTicket.SemFaixa(BlocoDoTicket.Qr(qr)))
            add(BlocoDoTicket.SemFaixa(BlocoDoTicket.Rodape("$RODAPE_DO_QR · $emitido")))
        }
    }

    /** Linhas da faixa ao lado do QR: total, meios de pagamento, emissão e rodapé. */
    private fun linhasDaFaixa(
        total: String,
        meios: List<BlocoDoTicket.Campo>,
        emitido: String,
    ): List<LinhaDaFaixa> = buildList {
        // The strip reads: the total label, the total in `TOTAL` style, one "label value" line per
        // payment method, then the issue line and the footer text.
        add(LinhaDaFaixa(ROTULO_TOTAL, EstiloDaFaixa.LINHA))
        add(LinhaDaFaixa("$total", EstiloDaFaixa.TOTAL))
        meios.forEach { meio ->
            add(LinhaDaFaixa("${meio.rotulo} ${meio.valor}", EstiloDaFaixa.LINHA))
        }
        add(LinhaDaFaixa(emitido, EstiloDaFaixa.ENDERECO))
        add(LinhaDaFaixa(RODAPE_DO_QR, EstiloDaFaixa.ENDERECO))
    }

    /**
     * Without an exit time, only entry and vehicle are shown. With one, entry and exit share a
     * single pair, and vehicle and duration are paired below; if the vehicle is blank, the
     * duration stands alone.
     */
    private fun periodo(estadia: EstadiaDoRecibo): List<BlocoDoTicket> {
        val entrada = dataEHora(estadia.entradaEm)
        val veiculo = campoInformado("Veículo", estadia.veiculo)

        // Sem saída, só a entrada e o veículo.
        val saida = estadia.saidaEm ?: return listOfNotNull(
            BlocoDoTicket.Campo("Entrada", entrada),
            veiculo,
        )

        // The duration is computed from the raw instants, not from the minute-truncated strings.
        val permanencia = BlocoDoTicket.Campo(ROTULO_PERMANENCIA, permanencia(estadia.entradaEm, saida))
        val datas = listOf(
            BlocoDoTicket.Par("Entrada", entrada, "Saída", dataEHora(saida)),
        )
        return datas + emPares(listOfNotNull(veiculo, permanencia))
    }

    /** Identificação da unidade: nome, razão social, CNPJ, telefone e endereço. */
    private fun cabecalho(u: UnidadeDoRecibo): List<String> = buildList {
        // Each value is trimmed and skipped when blank. The CNPJ is formatted through
        // `DocumentoDoCliente` when it can be classified, and printed as typed otherwise.
        informado(u.nome)?.let(::add)
        informado(u.razaoSocial)?.let(::add)
        informado(u.cnpj)?.let { add("CNPJ ${formatadoOuComoVeio(it)}") }
        informado(u.telefone)?.let { add("Tel. $it") }
        addAll(
            EnderecoNoTicket.linhas(
                logradouro = u.logradouro,
                numero = u.numero,
                complemento = u.complemento,
                bairro = u.bairro,
                cidade = u.cidade,
                uf = u.uf,
                cep = u.cep,
            ),
        )
    }

    /**
     * Declaração de recebimento. Sem nome nem documento do tomador, sai só
     * "Recebemos".
     */
    private fun declaracao(cobranca: CobrancaDoRecibo): String {
        // Name and document are joined with ", ", and a trailing comma follows them so the
        // sentence continues with "a importância de …".
        val partes = listOfNotNull(
            informado(tomador.nome),
            informado(tomador.documento)?.let(::documentoNaDeclaracao),
        )
        val recebemosDe = if (partes.isEmpty()) "Recebemos" else "Recebemos de ${partes.joinToString(", ")},"
        // The closing wording mentions services only when the charge lists at least one.
        val referente = if (cobranca.servicos.isEmpty()) {
            "no período indicado."
        } else {
            "no período indicado e aos serviços listados."
        }
        return "$recebemosDe a importância de ${ValorEmReais.formatar(cobranca.valorTotal)} " +
            "(${ValorEmReais.porExtenso(cobranca.valorTotal)}), referente à guarda e estacionamento " +
            "do veículo acima $referente"
    }

    /**
     * Tipo do documento e número formatado, não o número cru. O que não se
     * deixou classificar passa como veio.
     */
    private fun documentoNaDeclaracao(documento: String): String =
        DocumentoDoCliente.ler(documento)?.let { "${it.tipo.rotulo} ${it.formatado}" } ?: documento

    /** Documento formatado, ou como veio quando não se deixa classificar. */
    private fun formatadoOuComoVeio(documento: String): String =
        DocumentoDoCliente.ler(documento)?.formatado ?: documento

    /**
     * Gives day/month/year hour:minute with zero-padded fields in the unit's zone; for example,
     * day 5, month 3, 9:07 prints as "05/03/" followed by the year, then " 09:07".
     */
    private fun dataEHora(instante: Instant): String {
        val local = instante.toLocalDateTime(fuso)
        return "${doisDigitos(local.day)}/${doisDigitos(local.month.number)}/${local.year} " +
            "${doisDigitos(local.hour)}:${doisDigitos(local.minute)}"
    }

    /**
     * The constants and `permanencia`/`rotuloDoMeio` are public, so other code can reuse the same
     * labels and duration text.
     */
    companion object {
        const val TITULO = "RECIBO DE PAGAMENTO"
        const val NAO_FISCAL = "NÃO É DOCUMENTO FISCAL"
        const val ROTULO_PERMANENCIA = "Permanência"
        const val ROTULO_ESTACIONAMENTO = "Estacionamento"
        const val ROTULO_DESCONTOS = "Descontos"
        const val ROTULO_TOTAL = "Total pago"
        const val RODAPE_DO_QR = "Confira este recibo pelo QR"

        /**
         * Keys are the payment method codes found in `pagamento.meio`.
         */
        val ROTULOS_DOS_MEIOS = mapOf(
            "dinheiro" to "Dinheiro",
            "credito" to "Crédito",
            "debito" to "Débito",
            "pix" to "Pix",
            "tag" to "Tag",
            "convenio" to "Convênio",
            "voucher" to "Voucher",
            "saldo_contrato" to "Saldo de contrato",
            "boleto" to "Boleto",
            "transferencia" to "Transferência",
        )

        /** A URL de validação do recibo, por rede e estadia. */
        fun urlDeValidacao(slugDaRede: String, estadiaId: String): String =
            "https://recibos.example/r/$slugDaRede/$estadiaId"

        /**
         * Codes missing from the map are printed exactly as received.
         */
        fun rotuloDoMeio(meio: String): String = ROTULOS_DOS_MEIOS[meio] ?: meio

        fun permanencia(entradaEm: Instant, saidaEm: Instant): String {
            // Rounds up to whole minutes, and negative durations count as zero. For example, 61
            // 000 ms gives (61 000 + 59 999) / 60 000 = 2 minutes, while 0 ms gives "0 min".
            val minutos = ((saidaEm - entradaEm).inWholeMilliseconds
                .coerceAtLeast(0) + MILISSEGUNDOS_POR_MINUTO - 1) / MILISSEGUNDOS_POR_MINUTO
            val horas = minutos / MINUTOS_POR_HORA
            val resto = minutos % MINUTOS_POR_HORA
            // For example, 45 minutes gives "45 min", 120 gives "2 h", and 135 gives "2 h 15 min".
            return when {
                horas == 0L -> "$minutos min"
                resto == 0L -> "$horas h"
                else -> "$horas h $resto min"
            }
        }

        /**
         * Quantidade em milésimos: a fração ganha zeros à esquerda até três casas
         * e perde os da direita (25 milésimos saem `0,025`, 1250 saem `1,25`).
         */
        private fun rotuloDoServico(servico: ServicoDoRecibo): String {
            // Exactly one unit prints the service name with no quantity. For 2000, the fraction 0
            // becomes "000", then "", so the quantity is just "2".
            if (servico.milesimos == MILESIMOS_POR_UNIDADE) return servico.nome
            val fracao = (servico.milesimos % MILESIMOS_POR_UNIDADE)
                .toString()
                .padStart(CASAS_DA_QUANTIDADE, '0')
                .trimEnd('0')
            val quantidade = "${servico.milesimos / MILESIMOS_POR_UNIDADE}" +
                if (fracao.isEmpty()) "" else ",$fracao"
            return "${servico.nome} · $quantidade"
        }

        /** Texto aparado, ou null quando vazio. */
        private fun informado(texto: String?): String? = texto.orEmpty().trim().ifEmpty { null }

        private fun campoInformado(rotulo: String, valor: String?): BlocoDoTicket.Campo? =
            informado(valor)?.let { BlocoDoTicket.Campo(rotulo, it) }

        /**
         * Junta os campos dois a dois num [BlocoDoTicket.Par]. Sobrando um campo,
         * ele fica sozinho.
         */
        private fun emPares(campos: List<BlocoDoTicket.Campo>): List<BlocoDoTicket> =
            campos.chunked(CAMPOS_POR_PAR) { par ->
                val primeiro = par.first()
                // `chunked` yields chunks of one or two fields, and only the last chunk of an
                // odd-sized list has a single field.
                val segundo = par.getOrNull(1)
                if (segundo == null) {
                    primeiro
                } else {
                    BlocoDoTicket.Par(primeiro.rotulo, primeiro.valor, segundo.rotulo, segundo.valor)
                }
            }

        /**
         * Pads single digits to two characters, so 7 becomes "07".
         */
        private fun doisDigitos(numero: Int): String = numero.toString().padStart(DOIS_DIGITOS, '0')
    }
}
