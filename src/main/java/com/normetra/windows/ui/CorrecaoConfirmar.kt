/*
 * Wraps the view model's confirmar as a no-argument function object; invoking it simply forwards
 * the call.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.CorrecaoDePlacaViewModel

private class CorrecaoConfirmar(receiver: CorrecaoDePlacaViewModel) :
    () -> Unit by receiver::confirmar
