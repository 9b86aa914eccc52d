/*
 * Adapts revisar into a no-argument function object, delegating each invocation to that one
 * method.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.CorrecaoDePlacaViewModel

private class CorrecaoRevisar10(receiver: CorrecaoDePlacaViewModel) :
    () -> Unit by receiver::revisar
