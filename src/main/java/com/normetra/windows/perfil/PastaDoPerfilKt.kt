@file:JvmName("PastaDoPerfilKt")

package com.normetra.windows.perfil

/**
 * Case-sensitive prefix match: a name starting "windows" is not Windows.
 */
internal const val PREFIXO_DO_WINDOWS = "Windows"

/** No Mac e no Linux a sessão fica nesta pasta oculta dentro do home. */
internal const val PASTA_DO_APP_EM_OUTRO_SISTEMA = ".normetra"

/**
 * Onde a sessão fica no Windows, dentro da pasta local.
 */
internal const val PASTA_DO_APP_NO_WINDOWS = "Normetra"
