package com.normetra.operador.sessao

import com.normetra.auth.Eu
import com.normetra.auth.PinGuardado
import com.normetra.auth.RedeParaLogin
import com.normetra.operador.aparelho.AparelhoPronto

/**
 * O que o cofre guarda para o acesso sem internet: a rede, o usuário,
 * o PIN offline e, quando já houver, o aparelho deste celular.
 */
data class AcessoGuardado(
    val rede: RedeParaLogin,
    val eu: Eu,
    val pin: PinGuardado,
    val aparelho: AparelhoPronto? = null,
)
