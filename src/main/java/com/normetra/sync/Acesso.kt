package com.normetra.sync

/**
 * Se um pedido à API vai sem usuário ([PUBLICO]) ou com o token do usuário logado ([AUTENTICADO]).
 */
enum class Acesso {
    /** Sem `Authorization`: o pedido vale mesmo sem ninguém logado. */
    PUBLICO,

    /** Com o token do usuário no `Authorization: Bearer`; sem usuário, [SemUsuarioLogado]. */
    AUTENTICADO,
}
