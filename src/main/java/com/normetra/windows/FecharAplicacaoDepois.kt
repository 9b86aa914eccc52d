package com.normetra.windows

import androidx.compose.ui.window.ApplicationScope
import com.normetra.windows.versao.ESPERA_ANTES_DA_TROCA
import kotlinx.coroutines.delay

// Fecha a aplicação depois da espera antes da troca.
internal suspend fun fecharAplicacaoDepois(aplicacao: ApplicationScope) {
    // Cancelling during this wait skips exitApplication, so the application stays open.
    delay(ESPERA_ANTES_DA_TROCA)
    aplicacao.exitApplication()
}
