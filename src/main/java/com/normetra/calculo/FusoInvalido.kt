/*
 * An IllegalArgumentException whose message embeds the rejected zone string.
 */
package com.normetra.calculo

class FusoInvalido(fuso: String) :
    IllegalArgumentException("fuso da unidade inválido: $fuso")
