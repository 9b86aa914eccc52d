package com.normetra.windows.sistema

/** Executa comandos do sistema operacional. */
interface ComandoDoSistema {
    /**
     * Roda o comando, enviando [entrada] pelo stdin.
     *
     * @param comando o binário e seus argumentos, um por item.
     * @param entrada os bytes escritos no stdin do processo.
     * @return o código de saída, o stdout e o stderr.
     */
    fun rodar(comando: List<String>, entrada: ByteArray): SaidaDoComando
}
