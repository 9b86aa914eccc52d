package com.normetra.operador.documento

import com.normetra.ticket.DocumentoGenerico

/**
 * A busca de um documento está em um de dois estados: achado ou indisponível.
 */
sealed interface BuscaDoDocumento {
    /** As vias encontradas. */
    data class Achado(val vias: List<DocumentoGenerico>) : BuscaDoDocumento

    /** O documento não pôde ser obtido; `motivo` diz por quê. */
    data class Indisponivel(val motivo: String) : BuscaDoDocumento
}
