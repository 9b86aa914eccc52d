package com.normetra.operador.mensalista

import com.normetra.dados.TipoDaEstadia

/** O contrato que a entrada abriu, e o tipo da estadia que ele vira. */
data class ContratoNaEntrada(
    val contratoId: String,
    val tipo: TipoDaEstadia,
)
