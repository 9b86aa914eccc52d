package com.normetra.operador.dinheiro

/** As sugestões de valor recebido para um total a cobrar. */
object Recebimento {
    /** As notas para as quais o total é arredondado para cima. */
    private val notasRedondas = listOf(1_000L, 5_000L, 10_000L) // R$ 10, R$ 50, R$ 100

    /**
     * Valor exato e o total arredondado para cima em múltiplos de 10/50/100,
     * sem duplicar, em ordem ascendente.
     */
    fun sugestoes(total: Long): List<Long> {
        if (total <= 0L) return emptyList()
        // Ceiling division: a total of 2_350 gives 3_000, 5_000 and 10_000; a total that is
        // already a multiple repeats, and distinct() drops it.
        val steps = notasRedondas.map { nota -> ((total + nota - 1) / nota) * nota }
        return (listOf(total) + steps).distinct().sorted()
    }
}
