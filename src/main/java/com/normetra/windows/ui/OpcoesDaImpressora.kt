package com.normetra.windows.ui

import com.normetra.operador.impressao.LarguraDoPapel
import com.normetra.windows.MedidasForaDaCobertura

/**
 * Opções fixas oferecidas na configuração da impressora.
 */
@MedidasForaDaCobertura
internal object OpcoesDaImpressora {
    /**
     * Keyed by paper width, so each width offered in the configuration shows its own label.
     */
    val rotulosDoPapel: Map<LarguraDoPapel, String> = mapOf(
        LarguraDoPapel.MM_58 to "Bobina de 58 mm",
        LarguraDoPapel.MM_80 to "Bobina de 80 mm",
    )

    /** Porta usada por padrão para impressoras na rede. */
    const val PORTA_PADRAO_NA_REDE = "9100"
}
