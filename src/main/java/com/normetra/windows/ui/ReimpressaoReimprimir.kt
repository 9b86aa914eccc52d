/*
 * Wraps reimprimir on the ticket reprint view model as a no-argument function object.
 */
package com.normetra.windows.ui

import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel

private class ReimpressaoReimprimir(receiver: ReimpressaoDoTicketViewModel) :
    () -> Unit by receiver::reimprimir
