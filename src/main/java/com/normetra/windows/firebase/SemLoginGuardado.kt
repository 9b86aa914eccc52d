package com.normetra.windows.firebase

/**
 * Guarda que não guarda nada: o login só vale enquanto está na memória.
 */
object SemLoginGuardado : GuardaDoLogin {
    override fun ler(): String? = null

    override fun gravar(refreshToken: String) {
        // nada a guardar
    }

    override fun apagar() {
        // nada a apagar
    }
}
