package com.normetra.sync

/**
 * Lançada quando se opera sem um usuário logado.
 */
class SemUsuarioLogado : IllegalStateException("sem usuário logado")
