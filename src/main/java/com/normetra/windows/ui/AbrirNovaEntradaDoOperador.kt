package com.normetra.windows.ui

import com.normetra.operador.navegacao.NavegacaoDoOperador

/** Abre a nova entrada com o argumento padrão. */
private class AbrirNovaEntradaDoOperador(
    receiver: NavegacaoDoOperador,
) : () -> Unit by receiver::abrirNovaEntrada
