@file:JvmName("ClienteDaApiKt")

package com.normetra.sync

/**
 * O status HTTP com o qual a API recusa a versão do app (426 Upgrade Required).
 */
const val HTTP_APP_DESATUALIZADO = 426
