package com.normetra.windows.versao

import java.nio.file.Files
import java.nio.file.Path

/**
 * A troca de versao de verdade.
 *
 * Quem a faz e um script do PowerShell, disparado num processo solto;
 * este controle so anota a tentativa e o dispara. Se a versao nova traz
 * o seu proprio atualizador, e ele que roda; senao, roda o [scriptDoApp].
 *
 * @param scriptDoApp O script trazido junto do app, usado quando a versao
 * nova nao traz o seu.
 */
class TrocaDaPasta(
    private val pasta: PastaDasVersoes,
    private val instalacao: InstalacaoDoApp,
    private val processo: Long,
    private val disparo: DisparoDestacado,
    private val scriptDoApp: ByteArray = scriptDaTroca(),
) : TrocaDeVersao {
    override fun trocar(versao: Versao) {
        val atualizador = pasta.atualizadorDaVersao(versao)
        val script =
            if (Files.isRegularFile(atualizador)) {
                atualizador
            } else {
                // The bundled script is written over pasta.script on every attempt, so a copy left
                // by an earlier attempt is replaced.
                pasta.script.also { Files.write(it, scriptDoApp) }
            }
        // The attempt is recorded before launching, so the record exists even if disparar throws.
        pasta.registrarTentativa(versao)

        // The working folder is always the folder of pasta.script, even when the version's own
        // updater runs from elsewhere.
        disparo.disparar(
            listOf(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-WindowStyle",
                "Hidden",
                "-File",
                script.toString(),
                "-Processo",
                processo.toString(),
                "-Nova",
                pasta.appExtraido(versao).toString(),
                "-Instalada",
                instalacao.app.toString(),
                "-Registro",
                pasta.registro.toString(),
                "-Resultado",
                pasta.resultado.toString(),
            ),
            pasta.script.parent,
        )
    }
}
