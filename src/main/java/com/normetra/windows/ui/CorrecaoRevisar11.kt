/*
 * Adapts revisar into a no-argument function object; it has the same target method as
 * CorrecaoRevisar10.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.CorrecaoDePlacaViewModel

private class CorrecaoRevisar11(receiver: CorrecaoDePlacaViewModel) :
    () -> Unit by receiver::revisar
