/*
 * Models the app's screens as a closed set of immutable values, each holding only the data that
 * screen needs. Entrada holds nothing, Aparelho holds a session, and every Operacional screen
 * holds both a session and a ready device, some with extra optional fields. comSessao lets a
 * caller swap the session on the current screen without knowing which screen it is. Data classes
 * return a copy with only the session replaced, while Entrada returns itself. Because the
 * interface is sealed, a `when` over Tela can be exhaustive.
 */
package com.normetra.operador.navegacao

import com.normetra.operador.aparelho.AparelhoPronto
import com.normetra.operador.saida.RetomadaDaSaida
import com.normetra.operador.sessao.SessaoAutenticada
import kotlin.time.Instant

/**
 * As telas do app, como um tipo fechado.
 */
sealed interface Tela {
    /**
     * Cada tela devolve-se com a sessão trocada.
     */
    fun comSessao(sessao: SessaoAutenticada): Tela

    /** Não tem sessão nem aparelho. */
    data object Entrada : Tela {
        /**
         * Entrada has no session field, so the given session is dropped and the same object comes
         * back; comSessao never moves the app off this screen.
         */
        override fun comSessao(sessao: SessaoAutenticada) = this
    }

    /** Tem sessão, mas ainda não tem aparelho. */
    data class Aparelho(
        val sessao: SessaoAutenticada,
    ) : Tela {
        override fun comSessao(sessao: SessaoAutenticada) = copy(sessao = sessao)
    }

    /**
     * Telas que carregam a sessão e o aparelho pronto.
     */
    sealed interface Operacional : Tela {
        /**
         * Both properties are non-null, so no Operacional screen can be built until a session and
         * a ready device both exist.
         */
        val sessao: SessaoAutenticada
        val aparelho: AparelhoPronto
    }

    data class Inicio(
        override val sessao: SessaoAutenticada,
        override val aparelho: AparelhoPronto,
    ) : Operacional {
        override fun comSessao(sessao: SessaoAutenticada) = copy(sessao = sessao)
    }

    data class Patio(
        override val sessao: SessaoAutenticada,
        override val aparelho: AparelhoPronto,
    ) : Operacional {
        override fun comSessao(sessao: SessaoAutenticada) = copy(sessao = sessao)
    }

    /**
     * placa defaults to null, so this screen can be opened with no plate set.
     */
    data class NovaEntrada(
        override val sessao: SessaoAutenticada,
        override val aparelho: AparelhoPronto,
        val placa: String? = null,
    ) : Operacional {
        override fun comSessao(sessao: SessaoAutenticada) = copy(sessao = sessao)
    }

    /**
     * The three optional fields default to null. The copy in comSessao keeps whichever of them are
     * set, so estadiaId, pedidoParaEntregar and saidaCongelada survive a session swap.
     */
    data class Saida(
        override val sessao: SessaoAutenticada,
        override val aparelho: AparelhoPronto,
        val estadiaId: String? = null,
        val pedidoParaEntregar: String? = null,
        val saidaCongelada: Instant? = null,
    ) : Operacional {
        override fun comSessao(sessao: SessaoAutenticada) = copy(sessao = sessao)
    }

    /**
     * retomada defaults to null, so Caixa can be opened with or without a RetomadaDaSaida.
     */
    data class Caixa(
        override val sessao: SessaoAutenticada,
        override val aparelho: AparelhoPronto,
        val retomada: RetomadaDaSaida? = null,
    ) : Operacional {
        override fun comSessao(sessao: SessaoAutenticada) = copy(sessao = sessao)
    }

    data class LeituraDePlaca(
        override val sessao: SessaoAutenticada,
        override val aparelho: AparelhoPronto,
    ) : Operacional {
        override fun comSessao(sessao: SessaoAutenticada) = copy(sessao = sessao)
    }

    data class Fila(
        override val sessao: SessaoAutenticada,
        override val aparelho: AparelhoPronto,
    ) : Operacional {
        override fun comSessao(sessao: SessaoAutenticada) = copy(sessao = sessao)
    }

    /**
     * estadiaId is optional here too. Null means the screen opens with no estadia chosen.
     */
    data class Consulta(
        override val sessao: SessaoAutenticada,
        override val aparelho: AparelhoPronto,
        val estadiaId: String? = null,
    ) : Operacional {
        override fun comSessao(sessao: SessaoAutenticada) = copy(sessao = sessao)
    }

    /**
     * vagaId defaults to null. Like every copy-based comSessao, swapping the session keeps the
     * chosen vagaId.
     */
    data class Mapa(
        override val sessao: SessaoAutenticada,
        override val aparelho: AparelhoPronto,
        val vagaId: String? = null,
    ) : Operacional {
        override fun comSessao(sessao: SessaoAutenticada) = copy(sessao = sessao)
    }

    data class HistoricoDeSaidas(
        override val sessao: SessaoAutenticada,
        override val aparelho: AparelhoPronto,
    ) : Operacional {
        override fun comSessao(sessao: SessaoAutenticada) = copy(sessao = sessao)
    }

    data class Impressoes(
        override val sessao: SessaoAutenticada,
        override val aparelho: AparelhoPronto,
    ) : Operacional {
        override fun comSessao(sessao: SessaoAutenticada) = copy(sessao = sessao)
    }
}
