@file:JvmName("PreferenciasEmArquivoKt")

package com.normetra.windows.perfil

/** Sufixo do arquivo à parte em que a gravação corre antes de ir para o lugar. */
internal const val SUFIXO_TEMPORARIO = ".tmp"
