package com.normetra.operador.estadia

import com.normetra.operador.entrada.VeiculoConhecido

import kotlin.time.Instant

/** A edição da entrada como um papel. */
interface EdicoesDaEntrada {

    /** Grava a correção do veículo na entrada. */
    suspend fun editar(estadiaId: String, veiculo: VeiculoConhecido, agora: Instant): ResultadoDaEdicao
}
