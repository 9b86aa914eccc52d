package com.normetra.operador.caixa

import com.normetra.operador.dinheiro.Reais
import com.normetra.operador.dinheiro.ValorDigitado

/**
 * The action label follows the current tipo, while the confirmation follows the recorded one, so
 * they can differ after the type changes.
 */
data class EstadoDoMovimento(
    val situacao: SituacaoDoMovimento = SituacaoDoMovimento.VERIFICANDO,
    val tipo: TipoDeMovimento = TipoDeMovimento.SANGRIA,
    val valor: ValorDigitado = ValorDigitado(),
    val motivo: String = "",
    val gravando: Boolean = false,
    val erro: String? = null,
    /** O que acabou de ser registrado (tipo e valor), só para a confirmação. */
    val registrado: Pair<TipoDeMovimento, Long>? = null,
    /** Os movimentos já feitos neste caixa. */
    val movimentos: List<LinhaDoMovimento> = emptyList(),
    val movimentoRegistrado: String? = null,
) {
    /**
     * Null until something is registered.
     */
    val confirmacao: String?
        get() = registrado?.let { (tipoRegistrado, quantia) ->
            "${tipoRegistrado.rotulo} de ${Reais.formatar(quantia)} ${tipoRegistrado.registrado}."
        }

    /** Rótulo do botão que registra o movimento. */
    val rotuloDaAcao: String

        get() = "Registrar ${tipo.rotulo.lowercase()}"

}
