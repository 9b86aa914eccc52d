package com.normetra.operador.estadia

import com.normetra.operador.entrada.VeiculoConhecido

/** Os dados da estadia que o operador quis editar. */
private class EstadiaDaEdicao(
    val placa: String?,
    val status: String,
    val edicoes: Int,
    val veiculoGravado: Boolean,
    val veiculo: VeiculoConhecido,
)
