/*
 * Suspending contract that records a LiberacaoSemTicket at an instant the caller supplies and
 * answers with a Boolean.
 */
package com.normetra.operador.fila

import kotlin.time.Instant

interface RegistroDaLiberacao {

    suspend fun registrar(liberacao: LiberacaoSemTicket, agora: Instant): Boolean
}
