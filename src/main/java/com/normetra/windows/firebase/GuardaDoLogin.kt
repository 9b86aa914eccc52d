package com.normetra.windows.firebase

/**
 * Onde fica o `refreshToken` do Firebase entre uma abertura do App e outra.
 */
interface GuardaDoLogin {
    /** O `refreshToken` guardado; null quando não há login guardado. */
    fun ler(): String?

    /** Guarda [refreshToken] no lugar do anterior. */
    fun gravar(refreshToken: String)

    /** Esquece o login guardado. */
    fun apagar()
}
