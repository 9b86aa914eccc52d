package com.normetra.windows.impressao

import com.normetra.operador.impressao.ResultadoDaImpressao

data class EstadoDaFila(val status: Int, val atributos: Int, val sistema: String = "Windows") {
    /**
     * Branch order sets priority. An offline queue reports Desconectada even when it is also
     * paused or out of paper.
     */
    fun impedimento(): ResultadoDaImpressao? = when {
        // fila marcada para trabalhar offline
        atributos and 0x400 != 0 -> ResultadoDaImpressao.Desconectada

        // impressora offline ou indisponível
        status and 0x1080 != 0 -> ResultadoDaImpressao.Desconectada

        // sem papel
        status and 0x10 != 0 -> ResultadoDaImpressao.SemPapel

        // fila pausada
        status and 0x1 != 0 -> ResultadoDaImpressao.Falha("fila da impressora pausada no $sistema")

        else -> null
    }

    companion object {
        /**
         * atributos is always 0 here, so only the status branches apply.
         */
        internal fun doCups(
            parada: Boolean,
            semPapel: Boolean,
            desligada: Boolean,
            sistema: String,
        ): EstadoDaFila {

            // mesmos bits de status usados pelas filas do Windows
            val status = (if (parada) 1 else 0) or
                    (if (semPapel) 16 else 0) or
                    (if (desligada) 128 else 0)
            // Example: stopped and out of paper gives status 17, which reports SemPapel because
            // paper is checked before pause.
            return EstadoDaFila(status, 0, sistema)
        }
    }
}
