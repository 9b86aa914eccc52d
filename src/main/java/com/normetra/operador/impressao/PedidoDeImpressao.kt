package com.normetra.operador.impressao

import kotlin.time.Instant

/**
 * Um pedido de impressão de ticket ou de documento.
 *
 * [tipo] é derivado de [documento]: `null` significa ticket; qualquer valor é
 * um pedido de documento. Um ticket é sempre de uma estadia.
 */
data class PedidoDeImpressao(
    val id: String,
    val unidadeId: String,
    val estadiaId: String?,
    val origem: OrigemDoPedido,
    val autorizadoPor: String?,
    val destino: String?,
    val pedidoEm: Instant,
    val treinamento: Boolean,
    /** Discriminador do tipo: `null` é o ticket. */
    val documento: String? = null,
) {
    /**
     * Computed on every access rather than stored, so it always agrees with documento, including
     * after copy().
     */
    val tipo: TipoDoPedido
        get() = if (documento == null) TipoDoPedido.TICKET else TipoDoPedido.DOCUMENTO

    /**
     * Runs on every construction and copy(), throwing IllegalArgumentException for a ticket
     * without estadiaId.
     */
    init {
        // Sem documento o pedido é um ticket, que precisa de uma estadia.
        require(estadiaId != null || documento != null) {
            "o ticket é sempre de uma estadia"
        }
    }
}
