package com.normetra.operador.recibo

import com.normetra.ticket.ConteudoDoRecibo
import com.normetra.ticket.TomadorDoRecibo

/** Os dados para emitir o recibo de uma estadia. */
data class DadosDoRecibo(
    val estadiaId: String,
    /** Se a estadia foi registrada neste aparelho. */
    val estadiaNoAparelho: Boolean,
    val conteudo: ConteudoDoRecibo,
    /** Nome e documento conhecidos do cliente. */
    val tomador: TomadorDoRecibo,
    val avisoDoCliente: String? = null,
)
