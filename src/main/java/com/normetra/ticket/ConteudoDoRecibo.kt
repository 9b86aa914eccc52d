package com.normetra.ticket

/**
 * O conteúdo de um recibo: rede, unidade, estadia, cobrança, pagamentos e QR.
 */
data class ConteudoDoRecibo(
    /** Nome da rede no cabeçalho. */
    val rede: String,
    val unidade: UnidadeDoRecibo,
    val estadia: EstadiaDoRecibo,
    val cobranca: CobrancaDoRecibo,
    val pagamentos: List<PagamentoDoRecibo>,
    /** O conteúdo do QR, já montado. */
    val qr: String,
)
