@file:JvmName("CoresDaRedeKt")

package com.normetra.dominio

import kotlin.text.Regex

/** Maior valor de um canal. */
internal const val MAXIMO_DO_CANAL = 255

/** Base da leitura do formato `#RRGGBB`. */
internal const val BASE_HEXADECIMAL = 16

/** Dígitos de um canal no formato `#RRGGBB`. */
internal const val DIGITOS_DO_CANAL = 2

/** Alfa opaco, no byte mais alto do ARGB. */
internal const val OPACO = 255

/** O formato `#RRGGBB` aceito para as cores. */
internal val COR_HEXADECIMAL = Regex("^#[0-9a-fA-F]{6}$")

/** Os números da conversão linear do WCAG. */
internal const val LIMITE_LINEAR = 0.04045

/**
 * Channels at or below LIMITE_LINEAR are divided by this.
 */
internal const val DIVISOR_LINEAR = 12.92

/**
 * Above the limit the curve is ((v + 0.055) / 1.055) ^ 2.4, so white gives exactly 1.
 */
internal const val DESLOCAMENTO_GAMA = 0.055

internal const val DIVISOR_GAMA = 1.055

internal const val EXPOENTE_GAMA = 2.4

/** Pesos da luminância, da fórmula do WCAG. */
internal const val PESO_DO_VERMELHO = 0.2126

/**
 * The three weights sum to 1, so white has luminance 1 and black has 0.
 */
internal const val PESO_DO_VERDE = 0.7152

internal const val PESO_DO_AZUL = 0.0722

/** Folga do WCAG na razão entre luminâncias. */
internal const val FOLGA_DO_CONTRASTE = 0.05

/** O piso de contraste do texto normal pelo WCAG AA. */
internal const val CONTRASTE_AA = 4.5

/** A escala em porcentagem das misturas. */
internal const val CEM_POR_CENTO = 100

/** Soma-meio-e-trunca: com 50 antes da divisão o arredondamento troca a meio canal. */
internal const val ARREDONDAMENTO = 50

/** Quanto da cor original fica no hover; o resto é a cor oposta. */
internal const val PROPORCAO_NO_HOVER = 85

/** Quanto da cor original fica na pressionada; o resto é a cor oposta. */
internal const val PROPORCAO_PRESSIONADA = 70

/** Passo da busca pelo texto legível, do original até a cor de afastar. */
internal const val PASSO_DO_COMO_TEXTO = 5
