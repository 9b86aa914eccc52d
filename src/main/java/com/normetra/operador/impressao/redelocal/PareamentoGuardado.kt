/*
 * Keeps the paired Windows in the preferences as five text entries, with its key encrypted by the
 * cifrador. ler rebuilds it only when every entry is present, the port parses as an integer and
 * decryption gives a result; otherwise it returns null. esquecer deletes all five entries.
 */
package com.normetra.operador.impressao.redelocal

import com.normetra.operador.armazenamento.Cifrador
import com.normetra.operador.armazenamento.Preferencias
import com.normetra.operador.armazenamento.decifrarOuNulo

private const val CHAVE_ID = "windows_pareado_id"
private const val CHAVE_NOME = "windows_pareado_nome"
private const val CHAVE_ENDERECO = "windows_pareado_endereco"
private const val CHAVE_PORTA = "windows_pareado_porta"
private const val CHAVE_DA_CHAVE = "windows_pareado_chave_cifrada"

/**
 * Lists every key that gravar writes, so esquecer clears them all; a new entry must be added here
 * too.
 */
private val CHAVES = listOf(
    CHAVE_ID, CHAVE_NOME, CHAVE_ENDERECO, CHAVE_PORTA, CHAVE_DA_CHAVE,
)

/**
 * Guarda o Windows pareado nas preferências.
 */
class PareamentoGuardado(
    private val preferencias: Preferencias,
    private val cifrador: Cifrador,
) {
    fun ler(): WindowsPareado? {
        val id = preferencias.ler(CHAVE_ID) ?: return null
        val nome = preferencias.ler(CHAVE_NOME) ?: return null
        val endereco = preferencias.ler(CHAVE_ENDERECO) ?: return null
        // The port is stored as text; a stored value such as "abc" makes toIntOrNull return null,
        // so ler returns null.
        val porta = preferencias.ler(CHAVE_PORTA)?.toIntOrNull() ?: return null
        val cifrada = preferencias.ler(CHAVE_DA_CHAVE) ?: return null
        // If decryption gives null, the whole pairing reads as absent.
        val chave = cifrador.decifrarOuNulo(cifrada) ?: return null
        return WindowsPareado(id, nome, endereco, porta, chave)
    }

    fun gravar(windows: WindowsPareado) {
        preferencias.gravar(CHAVE_ID, windows.windowsId)
        preferencias.gravar(CHAVE_NOME, windows.nome)
        preferencias.gravar(CHAVE_ENDERECO, windows.endereco)
        preferencias.gravar(CHAVE_PORTA, windows.porta.toString())
        // A chave vai cifrada.
        preferencias.gravar(CHAVE_DA_CHAVE, cifrador.cifrar(windows.chave))
    }

    fun esquecer() = CHAVES.forEach(preferencias::apagar)
}
