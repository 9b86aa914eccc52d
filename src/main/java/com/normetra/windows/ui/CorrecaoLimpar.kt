/*
 * Wraps the view model's limpar as a no-argument function object; invoking it delegates directly.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.CorrecaoDePlacaViewModel

private class CorrecaoLimpar(receiver: CorrecaoDePlacaViewModel) :
    () -> Unit by receiver::limpar
