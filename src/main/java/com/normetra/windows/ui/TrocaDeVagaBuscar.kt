/*
 * Exposes buscar as a (String) -> Unit; each query string is forwarded unchanged.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.TrocaDeVagaViewModel

private class TrocaDeVagaBuscar(receiver: TrocaDeVagaViewModel) :
    (String) -> Unit by receiver::buscar
