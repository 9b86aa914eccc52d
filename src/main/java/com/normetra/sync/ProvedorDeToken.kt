package com.normetra.sync

/** De onde sai o token que identifica o usuário ante o backend. */
fun interface ProvedorDeToken {
    /** Token do usuário logado, ou `null` se não houver. */
    suspend fun idToken(): String?
}
