package com.normetra.operador.impressao

import com.normetra.ticket.DocumentoImpresso

/**
 * Acrescenta a impressora do Windows da unidade às impressoras da plataforma.
 */
class ComOWindowsDaUnidade(
    private val plataforma: ImpressoraDeTicket,
) : ImpressoraDeTicket {
    /**
     * The Windows printer is added after the platform's printers, so it appears even when the
     * platform returns none.
     */
    override suspend fun disponiveis(): List<ImpressoraConhecida> = plataforma.disponiveis() + ImpressoraDoWindows.CONHECIDA

    override suspend fun imprimir(
        documento: DocumentoImpresso,
        impressora: ImpressoraConhecida,
    ): ResultadoDaImpressao {
        // A impressora do Windows não imprime por aqui: a resposta é que não há impressora.
        if (impressora.id == "windows-da-unidade") return ResultadoDaImpressao.SemImpressora

        // Every other id goes to the platform unchanged.
        return plataforma.imprimir(documento, impressora)
    }
}
