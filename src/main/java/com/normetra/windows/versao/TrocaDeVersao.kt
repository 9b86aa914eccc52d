package com.normetra.windows.versao

/**
 * Aquele que de fato troca uma versao por outra.
 */
fun interface TrocaDeVersao {
    /**
     * Being a fun interface, it can be implemented by a lambda that takes a Versao.
     */
    fun trocar(versao: Versao)
}
