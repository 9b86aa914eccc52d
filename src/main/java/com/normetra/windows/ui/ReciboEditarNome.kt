/*
 * Exposes editarNome as a (String) -> Unit; the name text is forwarded unchanged.
 */
package com.normetra.windows.ui

import com.normetra.operador.recibo.ReciboViewModel

private class ReciboEditarNome(receiver: ReciboViewModel) :
    (String) -> Unit by receiver::editarNome
