package com.normetra.operador.pagamento

import com.normetra.operador.texto.quantidade

/**
 * Um pagamento e a hora em que foi feito, como aparece na edicao da forma.
 */
data class PagamentoNaEdicao(
    val pagamento: PagamentoParaEditar,
    val hora: String,
    val permitido: Boolean = true,
) {
    /**
     * rotuloDoMeio is built from the raw meio string, so it works even when the meio is unknown.
     */
    val descricao: String get() = "${pagamento.rotuloDoMeio} · $hora"

    /** null quando DA para editar; senao, por que nao da. */
    val bloqueio: String?
        get() =
            when {
                // The checks run in order, and the first one that matches is the message shown. An
                // "integrado" origin only gets here when it came from the card machine. Any other
                // non-editable origin gets the online-payment message.
                !pagamento.origemEditavel ->
                    if (pagamento.origem == "integrado")
                        "Este pagamento veio da maquininha e não pode ter a forma editada."
                    else
                        "Este pagamento veio de um pagamento online e não pode ter a forma editada."
                pagamento.comEstorno ->
                    "Este pagamento tem estorno: a forma de pagamento não pode ser editada."
                pagamento.meioConhecido == null ->
                    "A forma de pagamento ${pagamento.rotuloDoMeio} não pode ser editada no app."
                !permitido ->
                    "Seu papel nesta unidade não permite editar este pagamento."
                // restantes never goes below 0, so this check covers every used-up count.
                pagamento.restantes == 0 ->
                    "Esta forma de pagamento já foi editada 2 vezes."
                else -> null
            }

    val podeEditar: Boolean get() = bloqueio == null

    /** quantas edicoes ainda restam, quando da para editar. */
    val restantes: String?
        get() =
            "Restam ${quantidade(pagamento.restantes, "edição", "edições")} nesta forma de pagamento."
                .takeIf { podeEditar }
}
