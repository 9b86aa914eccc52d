package com.normetra.operador.armazenamento

/**
 * O texto guardado não decifra com a chave da plataforma.
 */
class CifraIlegivel(causa: Throwable) :
    Exception("o texto guardado não decifra com a chave da plataforma", causa)
