package com.normetra.windows.perfil

import java.nio.file.Path

/**
 * Escolhe a pasta onde o app guarda a sessão: uma pasta oculta no home
 * no Mac e no Linux, e uma dentro da pasta local no Windows.
 */
object PastaDoPerfil {

    /**
     * Onde o app guarda a sessão.
     *
     * [nomeDoSistema] e o ambiente vêm de fora, como parâmetros.
     *
     * @param doBuild como ele entra no nome da pasta
     */
    fun de(
        nomeDoSistema: String,
        ambiente: (String) -> String?,
        home: String,
        doBuild: AmbienteDaPasta,
    ): Path =
        if (ehWindows(nomeDoSistema)) {
            // Sem LOCALAPPDATA, usa AppData\Local dentro do home.
            val local = ambiente("LOCALAPPDATA") ?: Path.of(home, "AppData", "Local").toString()
            // E.g. LOCALAPPDATA C:\Users\a\AppData\Local with suffix "-dev" gives
            // C:\Users\a\AppData\Local\Parkmov-dev; production gives ...\Parkmov.
            Path.of(local, PASTA_DO_APP_NO_WINDOWS + doBuild.sufixo)
        } else {
            // E.g. home /home/a with suffix "-dev" gives /home/a/.normetra-dev.
            Path.of(home, PASTA_DO_APP_EM_OUTRO_SISTEMA + doBuild.sufixo)
        }

    /** O nome do sistema começa assim no Windows, qualquer que seja a versão. */
    fun ehWindows(nomeDoSistema: String): Boolean = nomeDoSistema.startsWith(PREFIXO_DO_WINDOWS)
}
