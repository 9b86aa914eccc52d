package com.normetra.windows

import androidx.compose.runtime.DisposableEffectResult

// Fecha o serviço quando o bloco deixa a composição.
class FechaServico(
    private val servico: AutoCloseable
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        servico.close()
    }
}
