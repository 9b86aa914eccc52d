package com.normetra.calculo

/**
 * Uma linha da composição mensalista.
 *
 * A linha [CONTRATO] não tem [minutos] nem [detalhamento] e tem [valor] = 0;
 * o valor, se houver, é o da linha [AVULSO].
 */
data class LinhaMensalista(
    val linha: String,
    val minutos: Int = 0,
    val valor: Long,
    val detalhamento: List<Linha> = emptyList(),
) {
    /**
     * Values of linha; the contract line always comes before the avulso line.
     */
    companion object {
        const val CONTRATO = "contrato"
        const val AVULSO = "avulso"
    }
}
