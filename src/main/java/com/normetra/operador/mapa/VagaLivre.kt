package com.normetra.operador.mapa

/** Uma vaga livre, com o seu endereço dentro da garagem (código/setor/andar). */
data class VagaLivre(
    val id: String,
    val codigo: String,            // "A-12"
    val setor: String,             // "A"
    val andar: String,             // "Térreo"
    val tipo: TipoDaVaga,
    val categoriasAceitas: Set<String>? = null,
    val reservada: Boolean = false,
) {
    /** Rótulo humano: "A-12 · A · Térreo". */
    val rotulo: String get() = "$codigo · $setor · $andar"

    /**
     * This delegates the category check to CategoriasAceitas.aceita. The reservada flag plays no
     * part in this check.
     */
    fun aceita(categoriaVeiculoId: String?): Boolean =
        CategoriasAceitas.aceita(categoriasAceitas, categoriaVeiculoId)
}
