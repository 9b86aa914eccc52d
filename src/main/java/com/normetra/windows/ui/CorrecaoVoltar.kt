/*
 * Wraps the view model's voltar as a no-argument function object; invoking it simply forwards the
 * call.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.CorrecaoDePlacaViewModel

private class CorrecaoVoltar(receiver: CorrecaoDePlacaViewModel) :
    () -> Unit by receiver::voltar
