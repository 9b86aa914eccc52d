/*
 * Runs the version channel's watching off the caller's thread and suspends until it ends.
 */
package com.normetra.windows

import com.normetra.windows.versao.CanalDeVersoes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Despachada para a `Dispatchers.IO`.
internal suspend fun vigiarEmSegundoPlano(versaoNova: CanalDeVersoes) = withContext(Dispatchers.IO) {
    // Whatever vigiar returns becomes this function's result.
    versaoNova.vigiar()
}
