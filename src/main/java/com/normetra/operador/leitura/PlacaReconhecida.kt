package com.normetra.operador.leitura

import com.normetra.dominio.FormatoDePlaca

/** Uma placa lida pela câmera, com o formato em que foi reconhecida. */
data class PlacaReconhecida(
    val placa: String,
    val formato: FormatoDePlaca,
)
