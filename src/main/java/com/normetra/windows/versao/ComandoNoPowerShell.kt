/*
 * Implements ExecutorDeComando by passing powershell.exe and the script path as an argument list
 * to processo.rodar and returning its SaidaDoComando.
 */
package com.normetra.windows.versao

import com.normetra.windows.sistema.ComandoDoSistema
import com.normetra.windows.sistema.SaidaDoComando
import com.normetra.windows.sistema.rodar
import java.nio.file.Path

class ComandoNoPowerShell(private val processo: ComandoDoSistema) : ExecutorDeComando {

    /**
     * -ExecutionPolicy Bypass lets the script run whatever the machine's policy is, and -File runs
     * the path as a script file.
     */
    override fun executar(script: Path): SaidaDoComando = processo.rodar(
        listOf(
            "powershell.exe",
            // sem perfil do usuário e sem prompt.
            "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-File", script.toString(),
        ),
    )
}
