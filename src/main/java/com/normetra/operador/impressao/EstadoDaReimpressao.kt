package com.normetra.operador.impressao

import com.normetra.ticket.TicketImpresso

/**
 * O estado da tela de reimpressão: a carga da conta, o trabalho em curso, o resultado e o ticket
 * visualizado.
 */
data class EstadoDaReimpressao(
    val carregando: Boolean = true,

    /** Por que esta conta não pode ser reimpressa, se não pode. */
    val indisponivel: String? = null,

    val trabalhando: Boolean = false,

    val erro: String? = null,

    val resultado: ResultadoDaImpressao? = null,

    /** O ticket que está sendo visualizado na tela. */
    val ticketNaTela: TicketImpresso? = null,
) {
    /** Pode reimprimir quando pode visualizar e a conta não está indisponível. */
    val podeReimprimir: Boolean get() = podeVisualizar && indisponivel == null

    /** Só visualiza fora da carga, fora do trabalho e sem outro ticket na tela. */
    val podeVisualizar: Boolean get() = !carregando && !trabalhando && ticketNaTela == null

    /** O erro vence o resultado. */
    val mensagem: String?
        get() = erro ?: resultado?.mensagem

    /** Verdadeiro quando há erro ou a impressão falhou. */
    val falhou: Boolean
        get() = erro != null || resultado?.falhou == true
}
