package com.normetra.operador.mensalista

/** O contrato encontrado para a placa, com o mínimo para decidir: vaga e capacidade. */
internal class ContratoDaPlaca(
    val id: String,
    val numero: String,
    val status: String,
    val horario: HorarioDoPlano,
    val maximoSimultaneo: Int,
    val noPatio: Int,
    val vagaFixaId: String?,
    val vagaFixaCodigo: String?,
    val vagaFixaOcupada: Boolean,
)
