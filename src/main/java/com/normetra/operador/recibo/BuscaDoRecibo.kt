package com.normetra.operador.recibo

/** Resposta para o recibo: os dados do pagamento, ou o motivo de não haver recibo. */
sealed interface BuscaDoRecibo {
    /**
     * Carries what is needed to print.
     */
    data class Achado(val dados: DadosDoRecibo) : BuscaDoRecibo

    /**
     * motivo is the text shown to the attendant.
     */
    data class Indisponivel(val motivo: String) : BuscaDoRecibo
}
