package com.normetra.operador.impressao

import com.normetra.ticket.DocumentoImpresso

/** A mensagem genérica de quando a impressão falha de um modo que não cabe nas outras. */
private const val FALHA_NA_IMPRESSAO = "Não foi possível imprimir o ticket. Tente de novo."

/**
 * A impressora de tickets: cada tentativa devolve um [ResultadoDaImpressao].
 */
interface ImpressoraDeTicket {
    /**
     * As impressoras que podem ser escolhidas.
     */
    suspend fun disponiveis(): List<ImpressoraConhecida>

    /**
     * Manda o [documento] à [impressora].
     */
    suspend fun imprimir(
        documento: DocumentoImpresso,
        impressora: ImpressoraConhecida,
    ): ResultadoDaImpressao
}

/**
 * A mensagem que o operador lê para cada resultado.
 */
val ResultadoDaImpressao.mensagem: String
    get() =
        when (this) {
            // This `when` yields a value with no else, so a new kind of ResultadoDaImpressao won't
            // compile until it gets a message here.
            ResultadoDaImpressao.Impresso -> "Ticket impresso."
            ResultadoDaImpressao.SemImpressora ->
                "Nenhuma impressora escolhida. Escolha a impressora nas configurações."
            ResultadoDaImpressao.Desconectada ->
                "A impressora não respondeu. Confira se ela está ligada e perto do aparelho e tente de novo."
            // Only Impresso and NaFila count as success in `falhou`; SemPapel and every result
            // below are shown to the operator as failures.
            ResultadoDaImpressao.SemPapel ->
                "A impressora está sem papel. Troque a bobina e tente de novo."
            is ResultadoDaImpressao.NaFila ->
                "Ticket enviado ao Windows pela internet: sai na impressora dele quando ele receber."
            // O motivo do Windows, quando houver, vem depois da frase fixa.
            is ResultadoDaImpressao.FalhouNoWindows ->
                listOfNotNull("O Windows não imprimiu o ticket.", motivo).joinToString(" ")
            is ResultadoDaImpressao.Falha -> FALHA_NA_IMPRESSAO
        }

/** Se o resultado não foi nem impresso nem posto na fila. */
val ResultadoDaImpressao.falhou: Boolean
    get() =
        this != ResultadoDaImpressao.Impresso &&
            this !is ResultadoDaImpressao.NaFila
