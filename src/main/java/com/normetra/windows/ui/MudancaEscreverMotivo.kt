/*
 * Exposes the stay-change escreverMotivo as a (String) -> Unit, forwarding its text unchanged.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.MudancaDaEstadiaViewModel

private class MudancaEscreverMotivo(receiver: MudancaDaEstadiaViewModel) :
    (String) -> Unit by receiver::escreverMotivo
