package com.normetra.operador.mapa

/** Tipo de elemento não-vaga do mapa. */
enum class TipoDeElemento(val valor: String, val rotulo: String) {
    RAMPA("rampa", "Rampa"),
    PILAR("pilar", "Pilar"),
    ENTRADA("entrada", "Entrada"),
    SAIDA("saida", "Saída"),
    CAIXA("caixa", "Caixa"),
    ELEVADOR("elevador", "Elevador"),
    ESCADA("escada", "Escada"),
    PAREDE("parede", "Parede"),
    TEXTO("texto", "Texto"),
    OUTRO("outro", "Outro");

    /**
     * Unlike TipoDaVaga.doValor, this takes a non-null String. Matching is exact, so rotulo text
     * like "Saída" becomes OUTRO.
     */
    companion object {
        /** Mapeia o texto cru do mapa; desconhecido vira [OUTRO]. */
        fun doValor(valor: String): TipoDeElemento =
            entries.firstOrNull { it.valor == valor } ?: OUTRO
    }
}
