package com.normetra.operador.patio

import com.normetra.dados.OrigemDaEntrada
import com.normetra.operador.mapa.VagaLivre
import com.normetra.operador.mensalista.ContratoNaEntrada
import com.normetra.operador.reserva.ReservaNaEntrada

/**
 * Complemento opcional da entrada: vaga, dados do veículo, contrato, reserva e a origem do
 * registro (manual, se não informada).
 */
data class ComplementoDaEntrada(
    /** A vaga escolhida no mapa. */
    val vaga: VagaLivre? = null,
    val marca: String? = null,
    val modelo: String? = null,
    val cor: String? = null,
    val categoriaVeiculoId: String? = null,
    /** O contrato do mensalista reconhecido na entrada. */
    val contrato: ContratoNaEntrada? = null,
    /** A reserva aplicada na entrada. */
    val reserva: ReservaNaEntrada? = null,
    val origem: OrigemDaEntrada = OrigemDaEntrada.MANUAL,
)
