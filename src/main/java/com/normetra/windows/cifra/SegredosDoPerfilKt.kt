package com.normetra.windows.cifra

/**
 * This file name is resolved inside the profile folder to locate the preferences.
 */
internal const val ARQUIVO_DE_PREFERENCIAS = "preferencias.properties"
