/*
 * Exposes teclar as a (Char) -> Unit; each character is passed unchanged to the view model.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.CorrecaoDePlacaViewModel

private class CorrecaoTeclar(receiver: CorrecaoDePlacaViewModel) :
    (Char) -> Unit by receiver::teclar
