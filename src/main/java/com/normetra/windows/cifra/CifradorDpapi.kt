package com.normetra.windows.cifra

import com.normetra.operador.armazenamento.CifraIlegivel
import com.normetra.operador.armazenamento.Cifrador
import com.normetra.windows.perfil.PastaDoPerfil
import java.util.Base64
import javax.crypto.AEADBadTagException

/**
 * Cifra os segredos com a [protecao] do proprio usuario:
 * [ProtecaoDpapi] no Windows e a chave do cofre nos demais.
 *
 * @property protecao A protecao usada para cifrar e decifrar.
 */
class CifradorDpapi(
    private val protecao: ProtecaoDosDados,
) : Cifrador {
    /**
     * The protected bytes are binary, so Base64 turns them into storable text, and decifrar
     * reverses this.
     */
    override fun cifrar(dados: ByteArray): String = Base64.getEncoder().encodeToString(protecao.proteger(dados))

    override fun decifrar(texto: String): ByteArray {
        val protegidos =
            try {
                Base64.getDecoder().decode(texto)
            } catch (erro: IllegalArgumentException) {
                // Malformed Base64 and a failed tag both surface as CifraIlegivel, so callers
                // handle one error type.
                throw CifraIlegivel(erro)
            }

        return try {
            protecao.desproteger(protegidos)
        } catch (erro: AEADBadTagException) {
            throw CifraIlegivel(erro)
        }
    }

    companion object {
        /**
         * Monta o cifrador da plataforma, escolhendo a proteção conforme o sistema.
         *
         * @param nomeDoSistema O nome do sistema onde o app roda.
         * @param protecaoDoWindows A proteção usada no Windows.
         * @param protecaoDoCofre A proteção usada fora do Windows.
         */
        fun doSistema(
            nomeDoSistema: String,
            protecaoDoWindows: ProtecaoDosDados,
            protecaoDoCofre: ProtecaoDosDados,
        ): CifradorDpapi =
            CifradorDpapi(
                if (PastaDoPerfil.ehWindows(nomeDoSistema)) protecaoDoWindows else protecaoDoCofre,
            )
    }
}
