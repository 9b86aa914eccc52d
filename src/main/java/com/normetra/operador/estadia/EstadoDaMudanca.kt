package com.normetra.operador.estadia

import com.normetra.operador.dinheiro.Reais

/**
 * O que a tela desenha. Cancelar e reabrir usam o mesmo formulário, com o
 * aviso de devolução quando a estadia já tem pagamento.
 */
data class EstadoDaMudanca(
    val carregando: Boolean = true,
    val estadia: EstadiaParaMudar? = null,
    val entrada: String? = null,
    val possiveis: List<MudancaPossivel> = emptyList(),
    val aviso: String? = null,
    val motivo: String = "",
    /** Os pagamentos da estadia que entram no aviso de devolução. */
    val devolucoes: List<DevolucaoPrevista> = emptyList(),
    val gravando: Boolean = false,
    val erro: String? = null,
    val concluida: String? = null,
) {

    /** O aviso sobre os pagamentos da estadia; null quando não há nenhum. */
    val avisoDasDevolucoes: String?
        get() {
            // With no payments, no refund warning is shown.
            if (devolucoes.isEmpty()) return null
            // Each payment becomes "formatted value em meio", all joined by " e ", so two payments
            // read "A em M1 e B em M2".
            val valores = devolucoes.joinToString(" e ") {
                "${Reais.formatar(it.valor)} em ${it.meio}"
            }
            // Reopen text wins whenever REABRIR is among the possible changes, even if cancelling
            // is also listed; any other list gets the cancel text.
            return if (MudancaPossivel.REABRIR in possiveis) {
                // Em reabrir nada é cancelado nem devolvido.
                "Esta estadia tem pagamento ($valores). Ao reabrir, nada é " +
                    "cancelado nem devolvido: a cobrança e o pagamento ficam " +
                    "como estão, e a nova saída cobra só a diferença da " +
                    "estadia inteira. Se for preciso devolver, a devolução é " +
                    "aberta por uma pessoa."
            } else {
                // Em cancelar o servidor abre a devolução.
                "Esta estadia tem pagamento. Ao cancelar, o servidor abre a " +
                    "devolução de $valores ao cliente."
            }
        }
}
