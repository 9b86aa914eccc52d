package com.normetra.operador.patio

/**
 * A placa já está no pátio; [noPatio] traz as estadias em que ela está.
 */
class PlacaJaNoPatio(
    val noPatio: List<EstadiaNoPatio>,
) : Exception("A placa já está no pátio da unidade.")
