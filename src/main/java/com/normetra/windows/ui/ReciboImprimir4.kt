/*
 * Wraps imprimir as a no-argument function object; it has the same target method as
 * ReciboImprimir3.
 */
package com.normetra.windows.ui

import com.normetra.operador.recibo.ReciboViewModel

private class ReciboImprimir4(receiver: ReciboViewModel) :
    () -> Unit by receiver::imprimir
