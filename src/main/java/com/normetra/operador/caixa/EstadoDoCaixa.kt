package com.normetra.operador.caixa

import com.normetra.operador.dinheiro.Reais
import com.normetra.operador.dinheiro.ValorDigitado

/**
 * Because aviso's default is read only at construction, copy(situacao = ...) keeps the previous
 * aviso unless aviso is passed too.
 */
data class EstadoDoCaixa(
    val situacao: SituacaoDoCaixa = SituacaoDoCaixa.VERIFICANDO,
    /** A mensagem que aparece na tela; por padrão, o aviso da situação. */
    val aviso: String? = situacao.aviso,
    /** Quando o caixa foi aberto. */
    val abertoEm: String? = null,
    val fundoDeTroco: Long? = null,
    val valor: ValorDigitado = ValorDigitado(),
    val gravando: Boolean = false,
    val erro: String? = null,
    /** A contagem registrada, só para exibir a confirmação. Esperado e diferença ficam com o servidor. */
    val contagemRegistrada: Long? = null,
    /** Em que etapa uma troca de caixa está, ou null se não há troca em curso. */
    val etapaDaTroca: EtapaDaTroca? = null,
    val caixaFechado: String? = null,
    val caixaDaUnidade: String? = null,
) {
    /** Só se atualiza fora de uma gravação e sem valor digitado. */
    val permiteAtualizar: Boolean get() = !gravando && valor.centavos == 0L

    /**
     * Stays null until contagemRegistrada is set, and then shows only the counted amount.
     */
    val confirmacao: String?
        get() = contagemRegistrada?.let {
            "Contagem de ${Reais.formatar(it)} registrada. O esperado e a diferença são calculados no servidor."
        }
}
