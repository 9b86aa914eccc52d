package com.normetra.operador.inicio

/** Aviso da tela de demonstração. */
object DadosDeDemonstracaoDaHome {
    /**
     * Label text for the demonstration screen notice.
     */
    const val AVISO = "Em demonstração"
}
