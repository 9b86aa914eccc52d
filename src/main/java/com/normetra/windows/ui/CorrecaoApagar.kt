/*
 * Wraps the view model's apagar as a no-argument function object; invoking it delegates directly.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.CorrecaoDePlacaViewModel

private class CorrecaoApagar(receiver: CorrecaoDePlacaViewModel) :
    () -> Unit by receiver::apagar
