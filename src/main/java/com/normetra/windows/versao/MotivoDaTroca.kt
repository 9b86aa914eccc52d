package com.normetra.windows.versao

import java.nio.file.Path

object MotivoDaTroca {

    /* Traduz o código de saída da troca numa mensagem para quem opera a máquina; null quer
       dizer que a troca não chegou a rodar. Código fora da lista aponta para o arquivo de
       registro. */
    fun de(codigo: Int?, registro: Path): String = when (codigo) {
        null -> "A troca não chegou a rodar: o Windows pode ter bloqueado o PowerShell ou o antivírus parou o script."
        2 -> "O Normetra não fechou a tempo para a troca."
        3 -> "A versão nova não abriu a tempo: o Normetra voltou sozinho para a versão anterior."
        // Zero is not read as success: the script finished, yet the running program is still the
        // previous version.
        0 -> "A troca terminou, mas o Normetra aberto ainda é o da versão anterior."
        else -> "A troca da pasta falhou (código $codigo). O detalhe está em $registro."
    }
}
