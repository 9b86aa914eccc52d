package com.normetra.windows.versao

import com.normetra.windows.sistema.SaidaDoComando
import java.nio.file.Path

/** Roda um script de manutenção e devolve o que ele deixou na saída. */
fun interface ExecutorDeComando {
    fun executar(script: Path): SaidaDoComando
}
