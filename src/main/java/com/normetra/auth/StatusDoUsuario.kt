package com.normetra.auth

/**
 * SEM_ACESSO has no valor, so de never matches it by value and reaches it only as the fallback.
 */
enum class StatusDoUsuario(val valor: String?) {
    CONVIDADO("convidado"),

    ATIVO("ativo"),

    /** Sem permissão nenhuma. */
    SEM_ACESSO(null);

    companion object {
        /** Valor desconhecido cai em SEM_ACESSO: sem permissão. */
        fun de(valor: String): StatusDoUsuario =
            entries.firstOrNull { it.valor == valor } ?: SEM_ACESSO
    }
}
