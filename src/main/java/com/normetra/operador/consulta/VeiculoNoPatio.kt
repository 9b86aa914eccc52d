package com.normetra.operador.consulta

/**
 * Estado de UM veículo COM permanência ativa no pátio.
 */
data class VeiculoNoPatio(
    val estadiaId: String,
    val ticket: String,
    val entrada: String,
    val permanencia: String,
    val valorParcial: Long?,
    val avisoDoValor: String?,
    val vagaId: String?,
    val vaga: String,
    val veiculo: String?,
    val emiteRecibo: Boolean = false,
    val mensalista: Boolean = false
)
