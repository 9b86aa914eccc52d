/*
 * Wraps mostrarNaTela on the ticket reprint view model as a no-argument function object.
 */
package com.normetra.windows.ui

import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel

private class ReimpressaoMostrarNaTela(receiver: ReimpressaoDoTicketViewModel) :
    () -> Unit by receiver::mostrarNaTela
