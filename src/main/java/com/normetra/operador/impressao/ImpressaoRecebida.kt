/*
 * Holds one received print entry as text fields, with its state and an optional reason.
 */
package com.normetra.operador.impressao

data class ImpressaoRecebida(
    val quando: String,
    val placa: String,
    val ticket: String,
    val celular: String,
    val caminho: String,
    val situacao: SituacaoDaImpressao,
    val motivo: String?,
)
