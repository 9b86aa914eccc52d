package com.normetra.sync

/**
 * Um lote que a fila descartou e o aparelho guardou.
 *
 * [operacoes] chega crua, como texto; [pagamentos] vem pronto.
 */
data class UploadGuardado(
    val id: String,
    val operacoes: String,
    val status: Int,
    val erro: String?,
    val descartadoEm: String,
    val pagamentos: Int,
)
