/*
 * Groups an update session's callbacks with the unit and device time zones.
 */
package com.normetra.operador.sincronizacao

import com.normetra.auth.Eu

class SessaoDaAtualizacao(
    val aoMudarUsuario: (Eu) -> Unit,
    val aoPerderAcesso: () -> Unit,
    val fusoDaUnidade: () -> String?,
    val fusoDoAparelho: String,
)
