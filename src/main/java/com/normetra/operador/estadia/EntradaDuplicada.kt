package com.normetra.operador.estadia

import com.normetra.operador.patio.EstadiaNoPatio

/** A mesma placa com mais de uma entrada no pátio ao mesmo tempo. */
data class EntradaDuplicada(
    val placa: String,
    val estadias: List<EstadiaNoPatio>,
) {

    /**
     * A const, so this exact text is inlined wherever MOTIVO is used.
     */
    companion object {
        /** O motivo usado para entradas duplicadas. */
        const val MOTIVO = "Entrada duplicada"
    }
}
