package com.normetra.operador.pendencia

import com.normetra.operador.dinheiro.Reais

/**
 * Uma pendência aberta da placa da estadia. O `tipo` é rotulado aqui mesmo, para mostrar a origem
 * da pendência (evasão, tag rejeitada, voucher acima do limite...).
 */
data class PendenciaDaPlaca(
    val id: String,
    val tipo: String,
    val valor: Long?,
) {
    /** "Pendência da placa: evasão", seguida do valor formatado quando houver: frase exibível. */
    val texto: String
        get() {
            // A tipo missing from rotulosDoTipo is shown as its raw value.
            val rotulo = rotulosDoTipo[tipo] ?: tipo
            // A null valor adds nothing, so the phrase ends at the label.
            val comoValor = valor?.let { " · ${Reais.formatar(it)}" }.orEmpty()
            return "Pendência da placa: $rotulo$comoValor"
        }
}
