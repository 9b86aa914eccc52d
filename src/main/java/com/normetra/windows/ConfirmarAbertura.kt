package com.normetra.windows

import com.normetra.windows.versao.CanalDeVersoes
import com.normetra.windows.versao.ESPERA_PARA_CONFIRMAR_QUE_ABRIU
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Espera antes de confirmar que a versão abriu; a confirmação vai para a
// `Dispatchers.IO`.
internal suspend fun confirmarAbertura(versaoNova: CanalDeVersoes) {
    // The wait runs on the caller's dispatcher. If the coroutine is cancelled during the wait,
    // confirmarQueAbriu never runs.
    delay(ESPERA_PARA_CONFIRMAR_QUE_ABRIU)
    withContext(Dispatchers.IO) {
        versaoNova.confirmarQueAbriu()
    }
}
