/*
 * Keeps the device's training-mode flag in local preferences and mirrors it in a StateFlow, so
 * readers and observers see what was stored.
 */
package com.normetra.operador.treinamento

import com.normetra.operador.armazenamento.Preferencias
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val CHAVE = "modo_treinamento"
private const val LIGADO = "1"

/**
 * O modo treinamento do aparelho. Fica gravado nas preferências do próprio aparelho.
 */
class ModoTreinamento(private val preferencias: Preferencias) {
    /**
     * Only a stored "1" counts as on, so a missing key reads as off.
     */
    private val estado = MutableStateFlow(preferencias.ler(CHAVE) == LIGADO)

    val ativo: StateFlow<Boolean> = estado.asStateFlow()
    fun ligado(): Boolean = estado.value

    fun mudar(ligar: Boolean) {
        // Preferences are written before the flow changes, and turning off deletes the key.
        if (ligar) preferencias.gravar(CHAVE, LIGADO) else preferencias.apagar(CHAVE)
        estado.value = ligar
    }
}
