package com.normetra.operador.aparelho

import com.normetra.cripto.Cripto
import com.normetra.operador.armazenamento.Cifrador
import com.normetra.operador.armazenamento.Preferencias
import com.normetra.sync.TipoDeDispositivo
import kotlin.uuid.Uuid

private const val CHAVE_ID = "aparelho_id"

private const val CHAVE_SEMENTE = "aparelho_semente_cifrada"

private const val BYTES_DA_SEMENTE_ED25519 = 32

/** Largura mínima em dp que separa tablet de celular. */
private const val MENOR_LARGURA_DE_TABLET_DP = 600

/**
 * Identidade do aparelho: um id e o par Ed25519.
 *
 * A semente do par de chave fica gravada cifrada nas preferências.
 */
class IdentidadeDoAparelho(
    private val preferencias: Preferencias,
    private val cifrador: Cifrador,
    /** Fonte da semente; injetável. */
    private val sortearSemente: () -> ByteArray = { Cripto.bytesAleatorios(BYTES_DA_SEMENTE_ED25519) },
) {
    /** Id gerado na primeira leitura e gravado para as seguintes. */
    fun id(): Uuid {
        // Once stored, this id is returned on every later call.
        preferencias.ler(CHAVE_ID)
            ?.let { return Uuid.parse(it) }
        val novoId = Uuid.generateV7()
        preferencias.gravar(CHAVE_ID, novoId.toString())
        return novoId
    }

    /** Semente do par Ed25519 — decifrada a cada uso; criada se ainda não existir. */
    fun semente(): ByteArray {
        // With no stored seed, a new one is drawn and saved; later calls decrypt that saved value,
        // so the key pair stays the same.
        val cifrada = preferencias.ler(CHAVE_SEMENTE) ?: return novaSemente()
        return cifrador.decifrar(cifrada)
    }

    /** Chave pública correspondente à semente. */
    fun chavePublica(): ByteArray = Cripto.chavePublicaEd25519(semente())

    private fun novaSemente(): ByteArray {
        val semente = sortearSemente()
        // Only the ciphered form is stored; the plain seed is returned for this first use.
        preferencias.gravar(CHAVE_SEMENTE, cifrador.cifrar(semente))
        return semente
    }
}

/** Decide entre tablet e celular pela menor largura da tela, em dp. */
fun tipoDoAparelho(menorLarguraDp: Int): TipoDeDispositivo =
    if (menorLarguraDp >= MENOR_LARGURA_DE_TABLET_DP) {
        // The bound is inclusive: exactly 600 dp is a tablet, 599 dp a phone.
        TipoDeDispositivo.TABLET
    } else {
        TipoDeDispositivo.CELULAR
    }
