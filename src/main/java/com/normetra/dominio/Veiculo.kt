package com.normetra.dominio

import com.normetra.cripto.Cripto
import kotlin.uuid.Uuid

/**
 * A identidade do veículo, tirada só da placa.
 *
 * O id sai da placa por um hash determinístico, então a mesma placa dá
 * sempre o mesmo id.
 */
object Veiculo {
    /** O namespace do UUID v5 dos veículos. */
    val NAMESPACE: Uuid = Uuid.parse("6f1d2c3b-8a4e-5b7c-9d0e-1f2a3b4c5d6e")

    private const val TAMANHO_UUID = 16

    /** Byte do UUID que guarda a versão. */
    private const val POSICAO_VERSAO = 6

    /** Byte do UUID que guarda a variante. */
    private const val POSICAO_VARIANTE = 8

    /** Deixa só letras e dígitos, em maiúsculas. */
    fun normalizarPlaca(placa: String): String =
        placa
            .filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }
            .uppercase()

    /**
     * O UUID v5, só com o que o Kotlin traz.
     *
     * sha1(namespace + nome) com os bits marcando "versão 5" e a variante do
     * UUID.
     */
    fun id(placa: String): Uuid {
        // SHA-1 gives 20 bytes and only the first 16 are kept. Normalizing first makes "abc-1234"
        // and "ABC1234" give the same id.
        val hash =
            Cripto.sha1(NAMESPACE.toByteArray() + normalizarPlaca(placa).encodeToByteArray())
                .copyOf(TAMANHO_UUID)

        // Keeps the low nibble and sets the high nibble to 5, the version.
        hash[POSICAO_VERSAO] = (hash[POSICAO_VERSAO].toInt() and 0x0F or 0x50).toByte()
        // Sets the top two bits to 10, the variant.
        hash[POSICAO_VARIANTE] = (hash[POSICAO_VARIANTE].toInt() and 0x3F or 0x80).toByte()

        return Uuid.fromByteArray(hash)
    }
}
