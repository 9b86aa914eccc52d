/*
 * Persists the chosen Windows as two preference entries, id and name, that are written, read and
 * erased together.
 */
package com.normetra.operador.impressao

import com.normetra.operador.armazenamento.Preferencias

/** Guarda em [Preferencias] qual Windows foi escolhida para imprimir. */
class WindowsEscolhidoGuardado(private val preferencias: Preferencias) {
    /**
     * Returns null unless both entries exist, so a lone id or name reads as no choice.
     */
    fun ler(): WindowsEscolhido? {
        val id = preferencias.ler("windows_escolhido_id") ?: return null
        val nome = preferencias.ler("windows_escolhido_nome") ?: return null
        return WindowsEscolhido(id, nome)
    }

    /**
     * Overwrites any earlier choice.
     */
    fun gravar(escolhido: WindowsEscolhido) {
        preferencias.gravar("windows_escolhido_id", escolhido.id)
        preferencias.gravar("windows_escolhido_nome", escolhido.nome)
    }

    /** Apaga a escolha guardada. */
    fun esquecer() {
        preferencias.apagar("windows_escolhido_id")
        preferencias.apagar("windows_escolhido_nome")
    }
}
