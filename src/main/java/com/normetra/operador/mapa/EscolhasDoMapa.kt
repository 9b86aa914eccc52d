/*
 * Internal map choices: floor and spot start unset, filter starts at TODAS.
 */
package com.normetra.operador.mapa

internal data class EscolhasDoMapa(
    val andarId: String? = null,
    val filtro: FiltroDoMapa = FiltroDoMapa.TODAS,
    val vagaId: String? = null,
)
