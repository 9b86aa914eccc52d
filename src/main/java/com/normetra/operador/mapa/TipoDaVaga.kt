package com.normetra.operador.mapa

/**
 * Tipo de vaga: valor cru do mapa, rótulo e sigla curta.
 *
 * [sigla] é null só pra [CARRO].
 */
enum class TipoDaVaga(val valor: String, val rotulo: String, val sigla: String?) {
    CARRO("carro", "Carro", null),
    MOTO("moto", "Moto", "MOTO"),
    PCD("pcd", "PCD", "PCD"),
    IDOSO("idoso", "Idoso", "IDOSO"),
    ELETRICO("eletrico", "Elétrico", "ELÉT"),
    MENSALISTA_FIXA("mensalista_fixa", "Mensalista", "MENS"),
    UTILITARIO("utilitario", "Utilitário", "UTIL"),
    CARGA("carga", "Carga", "CARGA");

    /**
     * Matching is exact and case-sensitive against valor, so the rotulo "Carro" or a padded "carro
     * " also falls back to CARRO.
     */
    companion object {
        /** Mapeia o texto cru do mapa (ex.: "mensalista_fixa"); desconhecido vira [CARRO]. */
        fun doValor(valor: String?): TipoDaVaga =
            entries.firstOrNull { it.valor == valor } ?: CARRO
    }
}
