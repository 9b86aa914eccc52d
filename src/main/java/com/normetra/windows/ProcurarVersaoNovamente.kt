package com.normetra.windows

import com.normetra.windows.versao.CanalDeVersoes

// Procura de novo uma versão nova no canal de versões.
internal suspend fun procurarVersaoNovamente(versaoNova: CanalDeVersoes) {
    // Same call as procurarVersao, also on the caller's dispatcher.
    versaoNova.procurar()
}
