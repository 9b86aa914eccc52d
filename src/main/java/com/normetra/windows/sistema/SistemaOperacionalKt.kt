/*
 * Prefixes that SistemaOperacional.de matches case-sensitively at the start of the system name,
 * after the Windows check.
 */
@file:JvmName("SistemaOperacionalKt")

package com.normetra.windows.sistema

internal const val PREFIXO_DO_MAC = "Mac"
internal const val PREFIXO_DO_LINUX = "Linux"
