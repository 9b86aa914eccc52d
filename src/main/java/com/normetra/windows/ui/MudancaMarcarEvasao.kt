/*
 * Wraps marcarEvasao on the stay-change view model as a no-argument function object.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.MudancaDaEstadiaViewModel

private class MudancaMarcarEvasao(receiver: MudancaDaEstadiaViewModel) :
    () -> Unit by receiver::marcarEvasao
