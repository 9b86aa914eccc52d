/*
 * Format constants shared by the protection code. BYTES_DA_CHAVE must equal BITS_DA_CHAVE / 8, and
 * BITS_DA_ETIQUETA adds 16 bytes to every output.
 */
package com.normetra.windows.cifra

internal val MARCADOR = "PMC1".encodeToByteArray()

internal const val ALGORITMO_DA_CHAVE = "AES"
internal const val TRANSFORMACAO = "AES/GCM/NoPadding"
internal const val BITS_DA_CHAVE = 256
internal const val BYTES_DA_CHAVE = 32
internal const val BYTES_DO_NONCE = 12
internal const val BITS_DA_ETIQUETA = 128
