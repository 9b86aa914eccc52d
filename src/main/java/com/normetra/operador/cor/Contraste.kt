/*
 * Named constants for splitting a packed 0xRRGGBB integer into its three channels and for
 * computing luminance and contrast from them.
 */
package com.normetra.operador.cor

// Constantes do cálculo de contraste (luminância relativa do WCAG).
private const val BITS_DO_VERMELHO = 16
/**
 * Shifting 0x336699 right by 8 and masking with 0xFF gives the green byte 0x66.
 */
private const val BITS_DO_VERDE = 8
private const val MASCARA_DO_CANAL = 0xFF
private const val MAXIMO_DO_CANAL = 255.0
private const val PESO_DO_VERMELHO = 0.2126
private const val PESO_DO_VERDE = 0.7152
private const val PESO_DO_AZUL = 0.0722
private const val LIMITE_LINEAR = 0.03928
private const val DIVISOR_LINEAR = 12.92
private const val DESLOCAMENTO_GAMA = 0.055
private const val DIVISOR_GAMA = 1.055
private const val EXPOENTE_GAMA = 2.4
private const val CLARAO = 0.05
private const val BASE_HEXADECIMAL = 16
