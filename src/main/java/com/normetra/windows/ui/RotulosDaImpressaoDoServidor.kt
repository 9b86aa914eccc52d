package com.normetra.windows.ui

/**
 * Os rótulos dos botões de imprimir do terminal servidor.
 */
object RotulosDaImpressaoDoServidor {
    const val RELATORIO_DO_DIA: String = "Imprimir relatório do dia"
    const val COMPROVANTE_DO_CAIXA: String = "Imprimir comprovante do caixa"
    /**
     * The count in "(2 vias)" is literal label text and is never computed.
     */
    const val COMPROVANTE_EM_DUAS_VIAS: String =
        "Imprimir comprovante (2 vias)"
}
