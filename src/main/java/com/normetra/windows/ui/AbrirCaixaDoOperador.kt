/*
 * Invoking this object calls abrirCaixa on the navigation captured at construction.
 */
package com.normetra.windows.ui

import com.normetra.operador.navegacao.NavegacaoDoOperador

private class AbrirCaixaDoOperador(
    receiver: NavegacaoDoOperador,
) : () -> Unit by receiver::abrirCaixa
