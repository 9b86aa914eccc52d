package com.normetra.operador.servico

/** Um serviço que já entrou na conta da estadia — o que ela mostra para saber o que anotou. */
data class ServicoLancado(
    val id: String,
    val servicoId: String,
    val nome: String?,
    val unidadeMedida: String?,
    val quantidade: String,
    val valorUnitario: Long,
    val valorTotal: Long,
) {
    /** O nome na tela; se o catálogo não o trouxe, o serviço fica com um nome genérico. */
    val nomeNaTela: String get() = nome ?: SEM_NOME

    /**
     * Como ele entra na conta: só o nome quando é um; senão o nome, a quantidade e a medida.
     * Uma quantidade ilegível aparece crua, sem a medida.
     */
    val descricao: String get() {
        // A null result means the stored text could not be read; the raw text is then shown
        // instead, without the unit.
        val quantidade = QuantidadeDoServico.ler(quantidade)
        // Exactly one unit shows only the name, with no quantity.
        if (quantidade == QuantidadeDoServico.UMA) return nomeNaTela
        val medida = unidadeMedida?.let { " ${rotuloDaMedida(it)}" } ?: ""
        return "$nomeNaTela · ${quantidade?.let { "${it.naTela}$medida" } ?: this.quantidade}"
    }

    private companion object {
        const val SEM_NOME = "Serviço extra"
    }
}
