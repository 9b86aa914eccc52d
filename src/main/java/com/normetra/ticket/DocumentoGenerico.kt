package com.normetra.ticket

/**
 * Um [DocumentoImpresso] descrito só pelos seus [BlocoDoTicket].
 */
data class DocumentoGenerico(
    override val descricao: String,
    val blocos: List<BlocoDoTicket>,
) : DocumentoImpresso {

    /**
     * **Primeiro** QR do documento, pela ordem dos blocos.
     */
    override val qr: String? get() = blocos.firstNotNullOfOrNull { conteudoDoQr(it) }

    override fun blocos(): List<BlocoDoTicket> = blocos

    /**
     * Recurses through SemFaixa wrappers so a nested QR still counts; any other block gives no QR
     * content.
     */
    private fun conteudoDoQr(bloco: BlocoDoTicket): String? = when (bloco) {
        is BlocoDoTicket.Qr -> bloco.conteudo
        is BlocoDoTicket.FaixaDoQr -> bloco.conteudo
        is BlocoDoTicket.SemFaixa -> conteudoDoQr(bloco.bloco)
        else -> null
    }
}
