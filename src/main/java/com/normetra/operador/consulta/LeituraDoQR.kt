package com.normetra.operador.consulta

import com.normetra.operador.leitura.PermissaoDaCamera

/**
 * Estado do leitor de QR do ticket.
 *
 * [camera] é a permissão da câmera do aparelho. [motivo] é o motivo da recusa, no texto como veio.
 * [ultimoLido] é o último texto enviado para conferência.
 */
data class LeituraDoQR(
    val camera: PermissaoDaCamera = PermissaoDaCamera.VERIFICANDO,
    val motivo: String? = null,
    val conferindo: Boolean = false,
    val ultimoLido: String? = null,
) {
    /** O aviso mostrado enquanto o ticket é conferido. */
    val aviso: String? get() = if (conferindo) "Conferindo o ticket…" else null
}
