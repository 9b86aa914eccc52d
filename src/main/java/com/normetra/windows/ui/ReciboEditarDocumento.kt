/*
 * Exposes editarDocumento as a (String) -> Unit; the document text is forwarded unchanged.
 */
package com.normetra.windows.ui

import com.normetra.operador.recibo.ReciboViewModel

private class ReciboEditarDocumento(receiver: ReciboViewModel) :
    (String) -> Unit by receiver::editarDocumento
