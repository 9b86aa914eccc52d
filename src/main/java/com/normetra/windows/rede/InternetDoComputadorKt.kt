@file:JvmName("InternetDoComputadorKt")

package com.normetra.windows.rede

import kotlin.time.Duration.Companion.seconds

/**
 * Standard HTTPS port, used when the API URL has no explicit port.
 */
internal const val PORTA_DO_HTTPS = 443

// Prazo padrão para abrir a conexão.
internal val TEMPO_DA_CONEXAO = 3.seconds
