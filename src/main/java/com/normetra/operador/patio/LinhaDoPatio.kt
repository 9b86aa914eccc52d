package com.normetra.operador.patio

/** Uma linha no pátio, casada com a sua placa já normalizada. */
internal class LinhaDoPatio(val estadia: EstadiaNoPatio, val placa: String)
