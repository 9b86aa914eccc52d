/*
 * Byte values, sizes and offsets ExifDaFoto uses to walk JPEG segments and rewrite the EXIF
 * orientation entry.
 */
package com.normetra.operador.vistoria

internal const val MARCADOR = 0xFF
internal const val SOI = 0xD8
internal const val SOS = 0xDA
internal const val APP0 = 0xE0
internal const val APP1 = 0xE1
internal const val BYTE = 0xFF
internal const val BITS_DO_BYTE = 8

/**
 * The TIFF header must open with two copies of one of these; it sets the byte order.
 */
internal const val LITTLE_ENDIAN = 0x49
internal const val BIG_ENDIAN = 0x4D

// Os tamanhos e as posições do JPEG e do TIFF.
internal const val INICIO_DOS_SEGMENTOS = 2
internal const val CABECALHO_DO_SEGMENTO = 4
internal const val BYTES_DO_U16 = 2
internal const val BYTES_DO_CABECALHO_TIFF = 8
internal const val POSICAO_DO_IFD0 = 4
internal const val BYTES_DA_CONTAGEM = 2
internal const val BYTES_DA_ENTRADA = 12
internal const val POSICAO_DO_VALOR = 8
internal const val TAG_DA_ORIENTACAO = 0x0112
internal const val ORIENTACAO_NORMAL = 1
internal val ASSINATURA_DO_EXIF = byteArrayOf(0x45, 0x78, 0x69, 0x66, 0x00, 0x00) // "Exif\u0000\u0000"
/**
 * TIFF start inside the copied APP1 segment: 4 header bytes plus the 6-byte signature, 10.
 */
internal val INICIO_DO_TIFF = CABECALHO_DO_SEGMENTO + ASSINATURA_DO_EXIF.size
