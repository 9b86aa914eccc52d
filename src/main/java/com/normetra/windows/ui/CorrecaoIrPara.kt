/*
 * Exposes irPara as an (Int) -> Unit; the integer argument is forwarded unchanged to the view
 * model.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.CorrecaoDePlacaViewModel

private class CorrecaoIrPara(receiver: CorrecaoDePlacaViewModel) :
    (Int) -> Unit by receiver::irPara
