package com.normetra.auth

/** Para onde o cliente segue depois do login. */
enum class ProximoPasso {
    /** Abre o app. */
    ENTRAR,

    /** A troca de senha é obrigatória. */
    TROCAR_A_SENHA,

    /** O usuário não tem acesso. */
    SEM_ACESSO,
}
