package com.normetra.operador.estadia

import com.normetra.operador.entrada.VeiculoConhecido
import com.normetra.operador.texto.NumeroDoTicket

/** A entrada que o operador escolheu para corrigir. */
data class EntradaParaEditar(
    val id: String,
    val placa: String?,
    val numeroTicket: String?,
    val status: String,
    val edicoes: Int,
    val veiculo: VeiculoConhecido,
) {

    /** O número do ticket como aparece na tela. */
    val ticket: String
        get() = NumeroDoTicket.naTela(numeroTicket)

    /** Quantas correções o limite de duas ainda permite. */
    val restantes: Int
        get() = (2 - edicoes).coerceAtLeast(0)
}
