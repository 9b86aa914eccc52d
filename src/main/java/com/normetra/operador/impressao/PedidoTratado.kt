package com.normetra.operador.impressao

import kotlin.time.Instant

/**
 * Um pedido de impressão tratado por esta impressora, para o histórico: junta os dados do pedido
 * (estadia, celular, caminho, placa, ticket, descrição) com o tratamento dado (impresso ou não, o
 * motivo da falha, o horário e se expirou).
 */
data class PedidoTratado(
    /** Id de negócio do pedido de impressão. */
    val pedidoId: String,
    val estadiaId: String?,
    val celularId: String?,
    val caminho: CaminhoDoPedido,
    val impresso: Boolean,
    val motivo: String?,
    /** O horário do tratamento. */
    val tratadoEm: Instant,
    /** A placa do veículo, quando conhecida. */
    val placa: String?,
    /** O número do ticket, quando conhecido. */
    val numeroTicket: String?,
    /** A descrição que o pedido trouxe, se houver. */
    val descricao: String? = null,
    val expirado: Boolean = false,
) {
    /**
     * Rebuilt from the stored fields on every read, so it always matches them. This is the form
     * that PedidosDeImpressaoLocais.marcar accepts.
     */
    val tratamento: Tratamento get() = Tratamento(impresso, motivo, tratadoEm, expirado)
}
