package com.normetra.operador.consulta

/** Histórico de UMA estadia concluída do veículo. */
data class VeiculoEncerrado(
    val estadiaId: String,
    val ticket: String,
    val entrada: String,
    val saida: String?,
    val vaga: String,
    val veiculo: String?,
    val mensalista: Boolean = false,
    val emiteRecibo: Boolean = true
)
