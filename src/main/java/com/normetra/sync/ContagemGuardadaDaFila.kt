package com.normetra.sync

/**
 * Onde fica guardada a última contagem dos pendentes da fila.
 */
interface ContagemGuardadaDaFila {
    /**
     * May return null, so callers must handle having no stored count.
     */
    fun ler(): PendentesDaFila?

    fun gravar(pendentes: PendentesDaFila)
}
