package com.normetra.auth

/** O que o PIN disse. */
sealed interface ResultadoDoPin {
    /** Certo. */
    data class Aceito(val pin: PinGuardado) : ResultadoDoPin

    /** Errado, com as tentativas que ainda restam. */
    data class Errado(
        val pin: PinGuardado,
        val tentativasRestantes: Int,
    ) : ResultadoDoPin

    /**
     * Carries the stored PIN like Aceito and Errado; only Vencido carries none.
     */
    data class Bloqueado(val pin: PinGuardado) : ResultadoDoPin

    /** O PIN expirou. */
    data object Vencido : ResultadoDoPin
}
