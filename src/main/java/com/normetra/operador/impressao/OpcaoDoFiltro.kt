package com.normetra.operador.impressao

/**
 * Uma opção de filtro das impressões, com o rótulo que o operador lê e se
 * está marcada.
 */
data class OpcaoDoFiltro(
    val filtro: FiltroDasImpressoes,
    val rotulo: String,
    val marcado: Boolean,
)
