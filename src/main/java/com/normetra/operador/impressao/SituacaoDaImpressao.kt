/*
 * Pairs each print state with a text label and a list filter; IGNORADA shares the NAO_IMPRESSAS
 * filter with NAO_IMPRESSA.
 */
package com.normetra.operador.impressao

enum class SituacaoDaImpressao(val rotulo: String, val filtro: FiltroDasImpressoes) {
    IMPRESSA("Impressa", FiltroDasImpressoes.IMPRESSAS),
    NAO_IMPRESSA("Não impressa", FiltroDasImpressoes.NAO_IMPRESSAS),
    RECUSADA("Recusada", FiltroDasImpressoes.RECUSADAS),
    IGNORADA("Ignorada", FiltroDasImpressoes.NAO_IMPRESSAS)
}
