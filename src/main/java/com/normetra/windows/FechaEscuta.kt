package com.normetra.windows

import androidx.compose.runtime.DisposableEffectResult

// Fecha a escuta quando o bloco deixa a composição.
class FechaEscuta(
    private val escuta: AutoCloseable
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        escuta.close()
    }
}
