/*
 * Invoking this object calls abrirPatio on the navigation captured at construction.
 */
package com.normetra.windows.ui

import com.normetra.operador.navegacao.NavegacaoDoOperador

private class AbrirPatioDoOperador(
    receiver: NavegacaoDoOperador,
) : () -> Unit by receiver::abrirPatio
