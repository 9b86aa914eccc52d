package com.normetra.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Identificadores e métricas do ticket na tela. */
object TicketNaTela {
    const val TAG_DO_QR = "qr-do-ticket"
    const val TAG_DO_CODIGO_DE_BARRAS = "codigo-de-barras-do-ticket"

    /** Rótulos das ações de impressão. */
    const val VISUALIZAR_TICKET = "Visualizar ticket"
    const val REIMPRIMIR_TICKET = "Reimprimir ticket"
    const val IMPRIMIR_RECIBO = "Imprimir recibo"

    const val SEM_QR = "Este ticket não tem QR. Na retirada, informe o código de retirada."

    /** Zona de silêncio ao redor do código de barras. */
    const val ZONA_DE_SILENCIO = 10

    /**
     * In sp, so this size follows the user's font scale, unlike the bar height below, which is in
     * dp.
     */
    val TAMANHO_DO_CODIGO = 44.sp

    /** Altura das barras. */
    val ALTURA_DO_CODIGO_DE_BARRAS = 72.dp

    /** Largura da assinatura, como fração. */
    const val LARGURA_DA_ASSINATURA = 0.7f
}
