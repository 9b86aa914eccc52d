package com.normetra.operador.armazenamento

import com.normetra.sync.GuardaDaChaveDoBanco

/**
 * A [GuardaDaChaveDoBanco] real: grava a chave do banco em [CHAVE_DO_BANCO] pelo [Preferencias], cifrada
 * pelo [cifrador], e lê-a de volta decifrada.
 */
class ChaveDoBancoGuardada(
    private val preferencias: Preferencias,
    private val cifrador: Cifrador,
) : GuardaDaChaveDoBanco {
    /**
     * Returns null both when nothing is stored and when the stored text no longer deciphers, so
     * callers cannot tell the two apart.
     */
    override fun ler(): ByteArray? {
        val guardada = preferencias.ler(CHAVE_DO_BANCO) ?: return null
        // Uma chave guardada que não decifra é tratada como ausente.
        return try {
            cifrador.decifrar(guardada)
        } catch (ilegivel: CifraIlegivel) {
            null
        }
    }

    override fun gravar(chave: ByteArray) {
        // Only the ciphered text reaches the preferences, never the raw key.
        preferencias.gravar(CHAVE_DO_BANCO, cifrador.cifrar(chave))
    }
}

private const val CHAVE_DO_BANCO = "banco_chave_cifrada"
