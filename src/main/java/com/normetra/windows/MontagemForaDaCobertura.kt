package com.normetra.windows

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Marca a montagem do App (ponto de entrada, janelas, objetos presos ao sistema) que a cobertura
 * de testes não mede diretamente.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class MontagemForaDaCobertura
