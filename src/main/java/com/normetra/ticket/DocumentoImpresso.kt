package com.normetra.ticket

/**
 * Um documento a imprimir, descrito em [BlocoDoTicket].
 */
interface DocumentoImpresso {
    /** A descrição do documento. */
    val descricao: String

    /** O conteúdo do QR do documento, ou `null` quando não há. */
    val qr: String?

    /**
     * O papel em blocos, nos próprios termos do documento.
     */
    fun blocos(): List<BlocoDoTicket>
}
