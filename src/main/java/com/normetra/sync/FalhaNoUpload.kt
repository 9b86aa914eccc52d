package com.normetra.sync

/**
 * Recusa do servidor ao subir uma operação da fila, com o status HTTP e o erro que veio com ela.
 */
public class FalhaNoUpload(
    public val status: Int,
    public val erro: String?,
) : Exception("upload recusado: HTTP $status ($erro)")
