package com.normetra.sync

/**
 * Recebe tudo sobre o envio que a sync precisa mostrar ou guardar.
 */
interface OuvinteDoUpload {
    /**
     * motivo may be null; codigo still holds the raw server string.
     */
    suspend fun operacoesRejeitadas(operacoes: List<OperacaoRejeitada>)

    suspend fun loteDescartado(descartado: UploadDescartado)
}
