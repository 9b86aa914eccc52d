/*
 * An IllegalStateException that keeps the stay id and puts it in its message.
 */
package com.normetra.operador.saida

class EstadiaForaDoPatio(val estadiaId: String) :
    IllegalStateException("a estadia $estadiaId não está no pátio do aparelho")
