/*
 * Invoking this object calls carregarMais on the history view model captured at construction.
 */
package com.normetra.windows.ui

import com.normetra.operador.consulta.HistoricoDeSaidasViewModel

private class CarregarMaisDoHistoricoDeSaidas(
    receiver: HistoricoDeSaidasViewModel,
) : () -> Unit by receiver::carregarMais
