package com.normetra.sync

/** Resumo da fila para a tela: operações e pagamentos esperando envio. */
data class PendentesDaFila(val operacoes: Int, val pagamentos: Int) {
    /** Ex.: "3 operações esperando, 2 pagamentos". Pura, pra ser testada sem UI. */
    val texto: String
        get() {
            // Only exactly 1 is singular; zero reads "0 operações esperando".
            val ops = if (operacoes == 1) "1 operação esperando" else "$operacoes operações esperando"
            val valor =
                when (pagamentos) {
                    // Zero payments read "nenhum pagamento", so (0, 0) gives "0 operações
                    // esperando, nenhum pagamento".
                    0 -> "nenhum pagamento"
                    1 -> "1 pagamento"
                    else -> "$pagamentos pagamentos"
                }
            return "$ops, $valor"
        }
}
