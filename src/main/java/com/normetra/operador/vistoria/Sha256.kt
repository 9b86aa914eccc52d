package com.normetra.operador.vistoria

/**
 * Worked example: byte -1 masks to 255, giving "ff"; byte 10 gives "a", padded to "0a".
 */
private const val BYTE_SEM_SINAL = 255
private const val BASE_HEXADECIMAL = 16
private const val DIGITOS_POR_BYTE = 2

/**
 * SHA-256 em hexadecimal; o digest em si vem da plataforma ([plataformaSha256]).
 */
object Sha256 {
    // Bytes vêm como -128..127 no Kotlin; a máscara leva cada um a 0..255 antes de virar hex,
    // com dois dígitos por byte.
    fun hex(bytes: ByteArray): String =
        plataformaSha256(bytes).joinToString(separator = "") { byte ->
            (byte.toInt() and BYTE_SEM_SINAL).toString(BASE_HEXADECIMAL).padStart(DIGITOS_POR_BYTE, '0')
        }
}
