package com.normetra.operador.vistoria

import java.io.IOException

private const val NAO_GUARDADA = "Não foi possível guardar as fotos no aparelho."

/**
 * Roda a [gravacao] em disco e ignora a `IOException` que ela lançar.
 */
internal fun semFalhaDeGravacao(gravacao: () -> Unit) {
    // Only IOException is swallowed. Any other exception still propagates.
    try {
        gravacao()
    } catch (exception: IOException) {
        return
    }
}
