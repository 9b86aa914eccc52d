package com.normetra.windows.cifra

import com.normetra.windows.sistema.ComandoDoSistema
import com.normetra.windows.sistema.SistemaOperacional

/** Guarda, no cofre nativo do sistema, a chave que tranca os dados do Normetra na maquina. */
interface CofreDaChave {
    /** A chave ja guardada ou, se ainda nao houver, `null`. */
    fun ler(): String?

    /**
     * Guarda [chave] no cofre.
     *
     * @param chave O valor a ser guardado.
     */
    fun gravar(chave: String)

    companion object {
        /**
         * Monta o cofre do sistema em [comando]. No Windows e em outros sistemas nao ha cofre
         * a usar, e vale `SemCofre`.
         *
         * @param sistema O sistema operacional onde o app roda.
         * @param comando O roteador dos comandos do sistema deste computador.
         */
        fun doSistema(
            sistema: SistemaOperacional,
            comando: ComandoDoSistema,
        ): CofreDaChave =
            when (sistema) {
                // Every enum value is listed, so the when stays exhaustive and a new system must
                // be mapped before it compiles.
                SistemaOperacional.MACOS -> ChaveNoKeychain(comando)
                SistemaOperacional.LINUX -> ChaveNoSecretService(comando)
                // Windows needs no vault because ProtecaoDpapi ties the data to the user.
                SistemaOperacional.WINDOWS, SistemaOperacional.OUTRO -> SemCofre
            }
    }
}
