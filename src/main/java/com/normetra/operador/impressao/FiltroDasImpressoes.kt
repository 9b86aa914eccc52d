package com.normetra.operador.impressao

/** Os filtros da lista de impressões. */
enum class FiltroDasImpressoes(val rotulo: String) {
    /**
     * Reordering these changes the order of entries and ordinals.
     */
    TODAS("Todas"),
    IMPRESSAS("Impressas"),
    NAO_IMPRESSAS("Não impressas"),
    RECUSADAS("Recusadas"),
}
