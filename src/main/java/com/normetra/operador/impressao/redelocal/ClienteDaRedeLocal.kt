package com.normetra.operador.impressao.redelocal

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** Prazo de uma impressão pela rede local. */
internal val PRAZO_DA_IMPRESSAO = 3.seconds

/** Prazo do pareamento de um celular. */
internal val PRAZO_DO_PAREAMENTO = 10.seconds

/** Prazo da conferência com o celular. */
internal val PRAZO_DA_CONFERENCIA = 500.milliseconds

/** Tamanho, em bytes, do desafio. */
private const val BYTES_DO_DESAFIO = 16
