package com.normetra.windows.cifra

/**
 * Preference keys whose values hold Base64 secrets to be sealed.
 */
internal val CHAVES_CIFRADAS = listOf(
    "firebase_refresh_token_cifrado",
    "banco_chave_cifrada",
    "aparelho_semente_cifrada",
    "acesso_sem_internet_cifrado",
)

internal const val LISTA_DOS_CELULARES = "celulares_pareados"
/**
 * The field in each paired-phone entry that holds that phone's Base64 secret.
 */
internal const val CAMPO_DA_CHAVE_DO_CELULAR = "chave_cifrada"
