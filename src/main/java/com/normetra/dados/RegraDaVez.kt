package com.normetra.dados

import kotlin.time.Duration

/** As regras da vez deste ponto. */
data class RegraDaVez(
    val modo: ModoDaVez = ModoDaVez.LIVRE,
    val prazoDeAceite: Duration = PRAZO_DE_ACEITE_PADRAO,
)
