package com.normetra.operador.sessao

import com.normetra.auth.Eu
import com.normetra.auth.RedeParaLogin

/**
 * As etapas da tela de entrada. Cada etapa é uma `data` imutável, e valer
 * dados novos é construir a seguinte com `copy`.
 */
sealed interface EtapaDaEntrada {

    /** A requisição em andamento. */
    val ocupado: Boolean
    /** A mensagem do último "não deu", se houver. */
    val erro: String?

    /** Entrada do app, retomando a rede pelo slug guardado. */
    data class Retomando(val slug: String) : EtapaDaEntrada {
        // Retomando is always busy, and the value is fixed outside the constructor, so `copy` can
        // never mark it idle; leaving this stage means building another one.
        override val ocupado = true
        // This stage can never hold an error, so a failed resume must move to another stage to
        // show its message.
        override val erro: String? = null
    }

    /** Digitação do código da rede. */
    data class CodigoDaRede(
        val codigo: String,
        override val ocupado: Boolean = false,
        override val erro: String? = null,
    ) : EtapaDaEntrada

    /** E-mail e senha para a rede escolhida. */
    data class Credenciais(
        val rede: RedeParaLogin,
        val email: String = "",
        val senha: String = "",
        override val ocupado: Boolean = false,
        override val erro: String? = null,
    ) : EtapaDaEntrada

    /** Troca da senha, com a nova senha e sua confirmação. */
    data class TrocaDeSenha(
        val rede: RedeParaLogin,
        val email: String,
        val senhaNova: String = "",
        val confirmacao: String = "",
        override val ocupado: Boolean = false,
        override val erro: String? = null,
    ) : EtapaDaEntrada

    /** Cadastro do PIN, com o PIN e sua confirmação. */
    data class CadastroDoPin(
        val rede: RedeParaLogin,
        val eu: Eu,
        val pin: String = "",
        val confirmacao: String = "",
        override val ocupado: Boolean = false,
        override val erro: String? = null,
    ) : EtapaDaEntrada

    /** Entrada pelo PIN, sem internet. */
    data class PinSemInternet(
        val rede: RedeParaLogin,
        val pin: String = "",
        override val ocupado: Boolean = false,
        override val erro: String? = null,
    ) : EtapaDaEntrada

    /** Entrada concluída. */
    data class Autenticado(
        val rede: RedeParaLogin,
        val eu: Eu,
    ) : EtapaDaEntrada {
        /**
         * Autenticado is the final stage: always idle and never holding an error, and `copy`
         * cannot change either.
         */
        override val ocupado = false
        override val erro: String? = null
    }
}
