package com.normetra.operador.impressao.redelocal

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private const val OCTETOS = 4

private const val MAIOR_OCTETO = 255

/**
 * O escopo da rede (`%eth0` e afins) não serve para mandar uma conexão; o
 * endereço já diz por onde sair.
 */
private const val ESCOPO = '%'

/**
 * The whole location is bounded at 3 s; the 1500 ms search below is half of it.
 */
val PRAZO_TOTAL_DA_LOCALIZACAO: Duration = 3.toDuration(DurationUnit.SECONDS)

val PRAZO_DA_PROCURA: Duration = 1500.toDuration(DurationUnit.MILLISECONDS)
