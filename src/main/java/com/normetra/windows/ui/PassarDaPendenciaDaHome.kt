/*
 * Invoking this object calls passar on the view model captured at construction.
 */
package com.normetra.windows.ui

import com.normetra.operador.inicio.PendenciaDaHomeViewModel

private class PassarDaPendenciaDaHome(
    receiver: PendenciaDaHomeViewModel,
) : () -> Unit by receiver::passar
