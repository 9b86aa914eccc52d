package com.normetra.operador.sessao

import com.normetra.operador.aparelho.AparelhoPronto

/**
 * Resultado da validação do PIN sem internet: a sessão liberada com o
 * aparelho, ou o motivo da recusa.
 */
sealed interface SituacaoSemInternet {

    /**
     * Implements both SituacaoSemInternet and ResultadoDoPinSemInternet, so a release can be
     * returned wherever either type is expected.
     */
    data class Liberado(
        val sessao: SessaoAutenticada,
        val aparelho: AparelhoPronto,
    ) : SituacaoSemInternet, ResultadoDoPinSemInternet

    /**
     * Motivos pelos quais o acesso sem internet não é liberado.
     */
    enum class Recusa : SituacaoSemInternet, ResultadoDoPinSemInternet {
        /**
         * Each refusal also belongs to both types.
         */
        SEM_PIN,
        VENCIDO,
        BLOQUEADO,
    }
}
