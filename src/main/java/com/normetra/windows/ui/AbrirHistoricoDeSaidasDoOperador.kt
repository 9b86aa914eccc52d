/*
 * Invoking this object calls abrirHistoricoDeSaidas on the navigation captured at construction.
 */
package com.normetra.windows.ui

import com.normetra.operador.navegacao.NavegacaoDoOperador

private class AbrirHistoricoDeSaidasDoOperador(
    receiver: NavegacaoDoOperador,
) : () -> Unit by receiver::abrirHistoricoDeSaidas
