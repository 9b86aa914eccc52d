package com.normetra.sync

import com.powersync.db.crud.CrudEntry
import kotlin.time.Instant

/**
 * Um upload que a fila descartou.
 *
 * [operacoes] são as operações como a fila as entregou.
 */
data class UploadDescartado(
    val id: String,
    val status: Int,
    val erro: String?,
    val operacoes: List<CrudEntry>,
    val em: Instant,
) {
    /** Quantas das [operacoes] são pagamentos. */
    val pagamentos: Int get() = operacoes.count { it.ehPagamento }
}
