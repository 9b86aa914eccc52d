package com.normetra.windows.versao

import java.nio.file.Path

/**
 * Dispara o comando num processo solto, descartando a saida dele, sem
 * esperar que termine.
 */
class ProcessoDestacado : DisparoDestacado {
    override fun disparar(comando: List<String>, pastaDeTrabalho: Path) {
        // Discarding both streams keeps the child from blocking on pipes nobody reads. start()
        // throws if the command cannot be launched.
        ProcessBuilder(comando)
            .directory(pastaDeTrabalho.toFile())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}
