package com.normetra.operador.sessao

/**
 * O desfecho de um PIN digitado sem internet.
 */
sealed interface ResultadoDoPinSemInternet {
    /** O PIN não confere; [tentativasRestantes] diz quantas tentativas ainda restam. */
    data class PinErrado(val tentativasRestantes: Int) : ResultadoDoPinSemInternet
}
