/*
 * Picks the text shown when the system secret store could not be opened. macOS gets the Keychain
 * instructions, and every other value gets the Secret Service instructions. JvmName fixes the Java
 * class name holding this function.
 */
@file:JvmName("PreparacaoDoCofreKt")

package com.normetra.windows.cifra

import com.normetra.windows.sistema.SistemaOperacional

/** A mensagem para quando o cofre não abriu, explicando como liberá-lo. */
fun mensagemDoCofreIndisponivel(sistema: SistemaOperacional): String =
    when (sistema) {
        // The when covers every SistemaOperacional value, so adding a new value breaks compilation
        // until it gets a text.
        SistemaOperacional.MACOS ->
            "O Normetra guarda a sessão e a identidade deste computador no app Chaves do macOS, e " +
                "não conseguiu acessá-lo. Entre na sua conta do Mac, desbloqueie as Chaves e tente " +
                "de novo."
        SistemaOperacional.LINUX, SistemaOperacional.WINDOWS, SistemaOperacional.OUTRO ->
            "O Normetra guarda a sessão e a identidade deste computador no chaveiro do sistema " +
                "(Secret Service), e não conseguiu acessá-lo. Instale o pacote libsecret-tools, " +
                "desbloqueie o chaveiro da sua sessão e tente de novo. Em computador com login " +
                "automático, o chaveiro não abre sozinho: entre com a senha do usuário."
    }
