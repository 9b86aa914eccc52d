package com.normetra.operador.fila

/** O que está em curso na tela da fila. */
internal data class Andamento(
    val gravando: String? = null,
    /** Aviso a mostrar ao atendente. */
    val mensagem: String? = null,
    // A entrega em curso, quando houver.
    val entrega: EntregaEmAndamento? = null,
    // A leitura do QR do ticket em curso, quando houver.
    val leitura: LeituraDoTicket? = null,
    // Uma mudança da vez está sendo gravada.
    val gravandoVez: Boolean = false,
)
