package com.normetra.windows.ui

import com.normetra.windows.MedidasForaDaCobertura

/** Painéis de uma estadia encerrada. */
@MedidasForaDaCobertura
internal enum class PainelDaEncerrada {
    /**
     * Declaration order fixes ordinal and the entries order, so reordering changes both.
     */
    REABERTURA, TICKET, RECIBO, FORMA_DE_PAGAMENTO, VISTORIAS
}
