package com.normetra.operador.sincronizacao

import com.normetra.sync.SituacaoDoSync
import kotlin.time.Instant

/**
 * A null sincronizadoEm means concluiuDesde is false. Example: inicio 10.7 s truncates to 10 s, so
 * a sync at 10.2 s counts.
 */
data class ProgressoDoSync(
    val conectado: Boolean,
    val conectando: Boolean,
    val baixando: Boolean,
    val enviando: Boolean,
    val sincronizadoEm: Instant?,
) {
    /**
     * Se o sync terminou, sem nada baixando ou enviando, a partir de [inicio]
     * truncado para o segundo inteiro.
     */
    fun concluiuDesde(inicio: Instant): Boolean =
        sincronizadoEm?.let { !baixando && !enviando && it >= Instant.fromEpochSeconds(inicio.epochSeconds) }
            ?: false

    /** A situação do sync. O conectando fica de fora. */
    fun situacao(): SituacaoDoSync = SituacaoDoSync(conectado, enviando, baixando)
}
