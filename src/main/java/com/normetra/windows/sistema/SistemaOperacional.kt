package com.normetra.windows.sistema

import com.normetra.sync.Plataforma
import com.normetra.windows.perfil.PastaDoPerfil

/**
 * Família do sistema operacional.
 *
 * @property plataforma a [Plataforma] correspondente.
 * @property rotulo o nome exibido.
 */
enum class SistemaOperacional(
    val plataforma: Plataforma,
    val rotulo: String,
) {
    WINDOWS(Plataforma.WINDOWS, "Windows"),
    MACOS(Plataforma.MACOS, "macOS"),
    LINUX(Plataforma.LINUX, "Linux"),

    /** Sistema não reconhecido; usa [Plataforma.LINUX]. */
    OUTRO(Plataforma.LINUX, "computador"),
    /**
     * This semicolon is required because the entries are followed by a class body.
     */
    ;

    companion object {
        /**
         * Identifica a família pelo nome do sistema.
         *
         * @param nomeDoSistema o nome do sistema operacional.
         * @return a família; [OUTRO] quando nenhuma casa.
         */
        fun de(nomeDoSistema: String): SistemaOperacional =
            when {
                // The first match wins. The prefix checks are case-sensitive, so "Mac OS X" gives
                // MACOS and "linux" gives OUTRO.
                PastaDoPerfil.ehWindows(nomeDoSistema) -> WINDOWS
                nomeDoSistema.startsWith(PREFIXO_DO_MAC) -> MACOS
                nomeDoSistema.startsWith(PREFIXO_DO_LINUX) -> LINUX
                else -> OUTRO
            }
    }
}
