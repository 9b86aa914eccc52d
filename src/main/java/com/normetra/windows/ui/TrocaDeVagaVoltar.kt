/*
 * Wraps the space-change view model's voltar as a no-argument function object.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.TrocaDeVagaViewModel

private class TrocaDeVagaVoltar(receiver: TrocaDeVagaViewModel) :
    () -> Unit by receiver::voltar
