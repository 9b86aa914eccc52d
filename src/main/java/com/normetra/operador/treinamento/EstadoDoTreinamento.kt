package com.normetra.operador.treinamento

/** O que a tela mostra: o modo, o texto da faixa e o motivo quando para. */
data class EstadoDoTreinamento(
    val ativo: Boolean = false,
    val situacao: SituacaoDoTreinamento = SituacaoDoTreinamento.VERIFICANDO,
    val erro: String? = null,
) {
    // A faixa some no mesmo instante em que o modo é desligado.
    val faixa: String? get() = FAIXA.takeIf { ativo }

    /**
     * Names the next action, the opposite of the current mode.
     */
    val rotuloDaAcao: String
        get() = if (ativo) "Desligar modo treinamento" else "Ligar modo treinamento"
}
