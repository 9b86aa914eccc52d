package com.normetra.operador.consulta

import com.normetra.ticket.CamposQR

/** Resultado da conferência de um QR: válido, com campos e assinatura, ou recusado com o motivo. */
sealed interface QRConferido {
    data class Valido(val campos: CamposQR, val assinatura: String) : QRConferido
    /**
     * Refusals carry only the reason, so a rejected QR yields no fields.
     */
    data class Recusado(val motivo: String) : QRConferido
}
