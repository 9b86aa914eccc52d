package com.normetra.operador.impressao

import com.normetra.dados.AberturaDeEstadia
import com.normetra.ticket.DocumentoImpresso
import java.util.concurrent.CancellationException

/**
 * Imprime o documento do Ticket na impressora **escolhida** para a unidade e
 * oferece a reimpressão com autorização.
 *
 * Depende só do [ImpressoraDeTicket] neutro e lê a impressora preferida de
 * um [ImpressoraPreferida]. Quando a escolhida é o Windows da unidade e o
 * [peloWindows] foi fornecido, imprime por ele; senão, pela [impressora].
 */
class ImpressaoDoTicket(

    /** Monta o documento do Ticket. */
    val emissao: EmissaoDoTicket,
    /** Imprime o documento na impressora escolhida. */
    val impressora: ImpressoraDeTicket,
    /** Lê a impressora escolhida para a unidade. */
    private val preferida: ImpressoraPreferida,
    /** Imprime pelo spooler do Windows; opcional. */
    private val peloWindows: ImpressaoPeloWindows? = null,
) {

    /** Imprime o Ticket da [abertura] na impressora escolhida. */
    suspend fun imprimir(abertura: AberturaDeEstadia): ResultadoDaImpressao =
        imprimir(TicketDaEstadia.da(abertura), origem = OrigemDoPedido.ENTRADA, autorizadoPor = null)

    /**
     * Reimprime o Ticket da [estadia] informando quem autorizou
     * ([autorizadoPor]). Sem impressora escolhida devolve
     * [ResultadoDaImpressao.SemImpressora], sem tentar.
     */
    suspend fun reimprimir(estadia: TicketDaEstadia, autorizadoPor: String): ResultadoDaImpressao =
        imprimir(estadia, origem = OrigemDoPedido.REIMPRESSAO, autorizadoPor = autorizadoPor)

    /**
     * Imprime um [documento] já montado na impressora escolhida; se a escolhida
     * é o Windows da unidade, devolve [ResultadoDaImpressao.SemImpressora].
     */
    suspend fun imprimir(documento: DocumentoImpresso): ResultadoDaImpressao {
        // A prebuilt document has no stay to hand to the Windows spooler, so the unit's Windows
        // target is reported as SemImpressora here even when peloWindows exists.
        val escolhida = preferida.ler()?.takeIf { it.id != "windows-da-unidade" }
            ?: return ResultadoDaImpressao.SemImpressora
        return seguro { impressora.imprimir(documento, escolhida) }
    }

    /**
     * Imprime um [documento] já montado de uma [estadia]: pelo spooler do
     * Windows quando o alvo é o Windows da unidade; senão, por
     * [ImpressoraDeTicket.imprimir]`(documento, alvo)`.
     */
    suspend fun imprimir(
        documento: DocumentoImpresso,
        estadia: EstadiaDoPedido,
    ): ResultadoDaImpressao = naEscolhida({ documento }) { peloWindows ->
        peloWindows.imprimir(documento, estadia)
    }

    /**
     * Only one branch builds the document: the Windows branch calls emissao.montar itself, and the
     * lambda runs only on the other branch.
     */
    private suspend fun imprimir(
        estadia: TicketDaEstadia,
        origem: OrigemDoPedido,
        autorizadoPor: String?,
    ): ResultadoDaImpressao = naEscolhida({ emissao.montar(estadia) }) { peloWindows ->
        peloWindows.imprimir(
            estadia = estadia,
            ticket = emissao.montar(estadia),
            origem = origem,
            autorizadoPor = autorizadoPor,
        )
    }

    /**
     * Roteia pela impressora escolhida: se o alvo é o Windows da unidade e há
     * [peloWindows], imprime via [pelo]; senão, monta o [documento] e imprime
     * pela [impressora].
     */
    private suspend fun naEscolhida(
        documento: () -> DocumentoImpresso,
        pelo: suspend (ImpressaoPeloWindows) -> ResultadoDaImpressao,
    ): ResultadoDaImpressao {
        // With no chosen printer, nothing is built or printed.
        val escolhida = preferida.ler() ?: return ResultadoDaImpressao.SemImpressora
        // If the Windows target is chosen but peloWindows is null, the call falls through to
        // impressora with that same target.
        val windows = peloWindows?.takeIf { escolhida.id == "windows-da-unidade" }
        return seguro {
            if (windows != null) {
                pelo(windows)
            } else {
                // The document is built inside seguro, so an error while building becomes a Falha.
                impressora.imprimir(documento(), escolhida)
            }
        }
    }

    private suspend fun seguro(imprimir: suspend () -> ResultadoDaImpressao): ResultadoDaImpressao =
        try {
            imprimir()
        } catch (cancelamento: CancellationException) {
            // O cancelamento da coroutine não é engolido: propaga.
            throw cancelamento
        } catch (erro: Exception) {
            // Demais falhas viram uma Falha com a mensagem do erro.
            ResultadoDaImpressao.Falha(erro.message)
        }
}
