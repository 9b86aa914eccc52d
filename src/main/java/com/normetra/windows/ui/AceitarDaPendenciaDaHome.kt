/*
 * Invoking this object calls aceitar on the view model captured at construction.
 */
package com.normetra.windows.ui

import com.normetra.operador.inicio.PendenciaDaHomeViewModel

private class AceitarDaPendenciaDaHome(
    receiver: PendenciaDaHomeViewModel,
) : () -> Unit by receiver::aceitar
