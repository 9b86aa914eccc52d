/*
 * Wraps the receipt view model's imprimir as a no-argument function object.
 */
package com.normetra.windows.ui

import com.normetra.operador.recibo.ReciboViewModel

private class ReciboImprimir3(receiver: ReciboViewModel) :
    () -> Unit by receiver::imprimir
