package com.normetra.ticket

/**
 * Ticket impresso: o que entrou, a que horas, retirada e (quando houver)
 * o QR Code.
 *
 * @property rede nome da rede operadora.
 * @property unidade nome da unidade.
 * @property endereco endereço da unidade, linha a linha, na ordem em que se
 *   leem.
 * @property placa placa do veículo; em branco quando não cabe exibi-la.
 * @property veiculo veículo (marca e modelo), quando informado.
 * @property entrada data e hora da entrada.
 * @property saida data e hora da saída, quando informada.
 * @property numero número do ticket.
 * @property codigoRetirada código de retirada do veículo.
 * @property qr conteúdo do QR Code, ou `null` quando o ticket não traz QR.
 * @property avisos linhas de destaque a seguir ao título, ex.: aviso de
 *   treinamento e marcação de mensalista.
 */
data class TicketImpresso(
    val rede: String,
    val unidade: String,
    val placa: String,
    val entrada: String,
    val numero: String,
    val codigoRetirada: String,
    override val qr: String?,
    val avisos: List<String> = emptyList(),
    val endereco: List<String> = emptyList(),
    val veiculo: String? = null,
    val saida: String? = null,
) : DocumentoImpresso {

    override val descricao: String
        get() = "ticket $numero"

    /**
     * Blocks are added in print order. With a QR the strip comes first, and every block it repeats
     * is wrapped in SemFaixa. Warnings, ticket number, retrieval code, footer and barcode are
     * never wrapped, so they print either way.
     */
    override fun blocos(): List<BlocoDoTicket> = buildList {
        // Com QR, a faixa já traz estes dados; os blocos que ela repete
        // saem marcados como fora da faixa.
        val temFaixa = qr != null
        fun oQueAFaixaCarrega(bloco: BlocoDoTicket) = add(soSemAFaixa(temFaixa, bloco))

        // Only null means no QR. An empty string still produces a strip and a Qr block.
        qr?.let {
            add(BlocoDoTicket.FaixaDoQr(it, linhasDaFaixa()))
            oQueAFaixaCarrega(BlocoDoTicket.Qr(it))
        }

        oQueAFaixaCarrega(BlocoDoTicket.Titulo(rede))
        val cabecalho = cabecalho()
        // Skipped when the unit and every address line are blank.
        if (cabecalho.isNotEmpty()) {
            oQueAFaixaCarrega(BlocoDoTicket.Partes(cabecalho))
        }
        oQueAFaixaCarrega(BlocoDoTicket.Separador)
        // Warnings are not in the strip, so they are added unwrapped.
        avisos.forEach { add(BlocoDoTicket.Destaque(it)) }
        // Placa em branco vira um Campo comum, impresso mesmo com faixa.
        if (placa.isNotBlank()) {
            oQueAFaixaCarrega(BlocoDoTicket.ValorEmLinha(ROTULO_PLACA, placa))
        } else {
            add(BlocoDoTicket.Campo(ROTULO_PLACA, placa))
        }
        oQueAFaixaCarrega(BlocoDoTicket.Campo(ROTULO_ENTRADA, entrada))
        veiculo?.let { oQueAFaixaCarrega(BlocoDoTicket.Campo(ROTULO_VEICULO, it)) }
        saida?.let { oQueAFaixaCarrega(BlocoDoTicket.Campo(ROTULO_SAIDA, it)) }
        add(BlocoDoTicket.Separador)
        add(BlocoDoTicket.Par(ROTULO_TICKET, numero, ROTULO_RETIRADA, codigoRetirada))
        add(BlocoDoTicket.Rodape(RODAPE))
        add(BlocoDoTicket.CodigoDeBarras(numero))
    }

    /** Unidade e endereço, sem as linhas em branco. */
    private fun cabecalho(): List<String> =
        (listOf(unidade) + endereco).filter { it.isNotBlank() }

    /**
     * Resumo gravado na faixa do QR: rede, cabeçalho, placa, entrada,
     * veículo e saída.
     */
    private fun linhasDaFaixa(): List<LinhaDaFaixa> = buildList {
        add(LinhaDaFaixa(rede, EstiloDaFaixa.TITULO))
        cabecalho().forEach { add(LinhaDaFaixa(it, EstiloDaFaixa.ENDERECO)) }
        // Matches blocos: a blank plate gets no strip line, which is why its Campo stays
        // unwrapped.
        if (placa.isNotBlank()) add(LinhaDaFaixa(placa, EstiloDaFaixa.PLACA))
        // The label and value are joined by one space, as in "Entrada <entrada>". The same applies
        // to Saída.
        add(LinhaDaFaixa("$ROTULO_ENTRADA $entrada", EstiloDaFaixa.LINHA))
        veiculo?.let { add(LinhaDaFaixa(it, EstiloDaFaixa.LINHA)) }
        saida?.let { add(LinhaDaFaixa("$ROTULO_SAIDA $it", EstiloDaFaixa.LINHA)) }
    }

    companion object {
        const val AVISO_DE_TREINAMENTO = "TREINAMENTO · SEM VALOR"
        const val AVISO_DE_MENSALISTA = "MENSALISTA"
        const val ROTULO_PLACA = "Placa"
        const val ROTULO_ENTRADA = "Entrada"
        const val ROTULO_VEICULO = "Veículo"
        const val ROTULO_SAIDA = "Saída"
        const val ROTULO_TICKET = "Ticket"
        const val ROTULO_RETIRADA = "Retirada"
        const val RODAPE = "Guarde o ticket: o código de retirada é pedido na entrega."
    }
}
