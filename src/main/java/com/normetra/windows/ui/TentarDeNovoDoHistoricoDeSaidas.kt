/*
 * Invoking this object calls tentarDeNovo on the history view model captured at construction.
 */
package com.normetra.windows.ui

import com.normetra.operador.consulta.HistoricoDeSaidasViewModel

private class TentarDeNovoDoHistoricoDeSaidas(
    receiver: HistoricoDeSaidasViewModel,
) : () -> Unit by receiver::tentarDeNovo
