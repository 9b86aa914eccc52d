/*
 * Exposes escreverMotivo as a (String) -> Unit; each invocation passes its text straight through.
 */
package com.normetra.windows.ui

import com.normetra.operador.estadia.CorrecaoDePlacaViewModel

private class CorrecaoEscreverMotivo(receiver: CorrecaoDePlacaViewModel) :
    (String) -> Unit by receiver::escreverMotivo
