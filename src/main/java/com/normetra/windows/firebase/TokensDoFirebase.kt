package com.normetra.windows.firebase

import kotlin.time.Instant

/**
 * Os tokens de um login no Firebase: o `idToken` que vai nas chamadas, o `refreshToken` que o
 * renova e a hora em que o `idToken` expira.
 */
internal data class TokensDoFirebase(
    val idToken: String,
    val refreshToken: String,
    val expiraEm: Instant,
)
