package com.normetra.windows.cifra

/**
 * A proteção em repouso dos dados do operador, que ofusca sem pedir senha, só na sessão de
 * quem entrou. É o ponto onde o Windows e o cofre do macOS e do Linux se separam.
 */
interface ProtecaoDosDados {
    /**
     * Protege [dados] para guardar em disco.
     *
     * @param dados O claro a ser protegido.
     */
    fun proteger(dados: ByteArray): ByteArray

    /**
     * Desprotege o resultado de [proteger].
     *
     * @param protegidos Os bytes protegidos.
     */
    fun desproteger(protegidos: ByteArray): ByteArray
}
