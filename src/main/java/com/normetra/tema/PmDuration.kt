/*
 * Shared duration values as compile-time Int constants, increasing from zero to 1000.
 */
package com.normetra.tema

/**
 * Durações centralizadas aqui.
 */
object PmDuration {
    const val instant = 0
    const val fast = 120
    const val base = 200
    const val slow = 320
    const val countdown = 1000
}
