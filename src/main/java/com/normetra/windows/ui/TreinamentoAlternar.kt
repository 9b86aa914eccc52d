/*
 * Wraps the training-mode view model's alternar as a no-argument function object.
 */
package com.normetra.windows.ui

import com.normetra.operador.treinamento.ModoTreinamentoViewModel

private class TreinamentoAlternar(receiver: ModoTreinamentoViewModel) :
    () -> Unit by receiver::alternar
