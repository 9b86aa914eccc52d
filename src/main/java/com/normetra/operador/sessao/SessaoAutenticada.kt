package com.normetra.operador.sessao

import com.normetra.auth.Eu
import com.normetra.auth.RedeParaLogin

/**
 * A rede e o usuário de uma sessão autenticada.
 */
data class SessaoAutenticada(val rede: RedeParaLogin, val eu: Eu)
