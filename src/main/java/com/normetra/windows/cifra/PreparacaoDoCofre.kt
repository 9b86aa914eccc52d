package com.normetra.windows.cifra

import com.normetra.windows.sistema.SistemaOperacional
import java.io.IOException

/**
 * Garante a chave no cofre e migra os segredos guardados nas Preferences, fora do Windows.
 * Falha se o cofre não abrir.
 *
 * @property sistema O sistema operacional onde o app roda.
 * @property protecao A proteção pela chave do cofre.
 * @property segredos Os segredos guardados nas Preferences.
 */
class PreparacaoDoCofre(
    private val sistema: SistemaOperacional,
    private val protecao: ProtecaoPorChaveDoCofre,
    private val segredos: SegredosNasPreferencias,
) {
    /**
     * Prepara o cofre e migra. O Windows já protege na cifra por usuário.
     *
     * @return `false` se o cofre não abriu.
     */
    fun preparar(): Boolean {
        // Windows has no vault key to ensure and nothing to migrate.
        if (sistema == SistemaOperacional.WINDOWS) return true

        return try {
            // The key is ensured first, and migration runs only after that succeeds.
            protecao.garantirChave()
            segredos.migrar(protecao)
            true
        } catch (e: IOException) {
            false
        }
    }
}
