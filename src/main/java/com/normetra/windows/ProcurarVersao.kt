package com.normetra.windows

import com.normetra.windows.versao.CanalDeVersoes

// Procura uma versão nova no canal de versões.
internal suspend fun procurarVersao(versaoNova: CanalDeVersoes) {
    // Runs on the caller's dispatcher, with no switch to Dispatchers.IO.
    versaoNova.procurar()
}
