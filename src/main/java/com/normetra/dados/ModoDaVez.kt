package com.normetra.dados

/** A regra da vez que vale no estabelecimento: livre ou rodízio. */
enum class ModoDaVez(val valor: String) {
    /**
     * Also the fallback for a null or unknown stored value.
     */
    LIVRE("livre"),
    RODIZIO("rodizio");

    companion object {
        /** O valor guardado volta a modo, e um valor desconhecido vale o livre. */
        fun doValor(valor: String?): ModoDaVez = entries.firstOrNull { it.valor == valor } ?: LIVRE
    }
}
