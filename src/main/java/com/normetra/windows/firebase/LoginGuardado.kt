package com.normetra.windows.firebase

import com.normetra.operador.armazenamento.Cifrador
import com.normetra.operador.armazenamento.Preferencias
import com.normetra.operador.armazenamento.decifrarOuNulo

/**
 * Guarda o `refreshToken` nas [Preferencias], cifrado pelo [Cifrador].
 */
class LoginGuardado(private val preferencias: Preferencias, private val cifrador: Cifrador) : GuardaDoLogin {
    /** Um token gravado que não decifra mais conta como nenhum. */
    override fun ler(): String? =
        preferencias.ler(CHAVE_DO_LOGIN)?.let(cifrador::decifrarOuNulo)?.decodeToString()

    override fun gravar(refreshToken: String) {
        preferencias.gravar(CHAVE_DO_LOGIN, cifrador.cifrar(refreshToken.encodeToByteArray()))
    }

    override fun apagar() {
        preferencias.apagar(CHAVE_DO_LOGIN)
    }
}

/** A chave do token nas preferências, entre as que guardam segredos cifrados. */
private const val CHAVE_DO_LOGIN = "firebase_refresh_token_cifrado"
