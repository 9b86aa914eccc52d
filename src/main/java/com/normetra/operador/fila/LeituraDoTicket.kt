package com.normetra.operador.fila

import com.normetra.operador.leitura.PermissaoDaCamera

/**
 * Estado da leitura do QR do ticket para um pedido da fila.
 */
data class LeituraDoTicket(
    val pedidoId: String,
    val estadiaId: String,
    val placa: String?,
    val camera: PermissaoDaCamera = PermissaoDaCamera.VERIFICANDO,
    val motivo: String? = null,
    val conferindo: Boolean = false,
    /** O último código lido. */
    val ultimoLido: String? = null,
) {
    /** Título da tela, com a placa do pedido. */
    val titulo: String get() = "Ler o QR do ticket · ${placa ?: "sem placa"}"
}
