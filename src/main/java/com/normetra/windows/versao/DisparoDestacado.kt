package com.normetra.windows.versao

import java.nio.file.Path

/** Dispara um comando que segue rodando depois que este App fecha. */
fun interface DisparoDestacado {
    /** Dispara [comando] em [pastaDeTrabalho], sem esperar que termine. */
    fun disparar(comando: List<String>, pastaDeTrabalho: Path)
}
