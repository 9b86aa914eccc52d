package com.normetra.operador.mapa

enum class SituacaoDaVaga(val rotulo: String) {
    LIVRE("Livre"),
    OCUPADA("Ocupada"),
    RESERVADA("Reservada"),
    BLOQUEADA("Bloqueada");

    /**
     * doStatus never returns OCUPADA. Occupancy comes from a stay, not from status.
     */
    companion object {
        /** Converte o status da vaga; qualquer outro valor conta como livre. */
        fun doStatus(status: String?) = when (status) {
            "reservada" -> RESERVADA
            "bloqueada" -> BLOQUEADA
            else -> LIVRE
        }
    }
}
