/*
 * Wraps the space-change view model's confirmar as a no-argument function object.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.TrocaDeVagaViewModel

private class TrocaDeVagaConfirmar(receiver: TrocaDeVagaViewModel) :
    () -> Unit by receiver::confirmar
