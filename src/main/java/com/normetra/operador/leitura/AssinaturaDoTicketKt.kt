/*
 * Turns a QR reading error into a readable message by looking up the error's type in a fixed map.
 */
@file:JvmName("AssinaturaDoTicketKt")

package com.normetra.operador.leitura

import com.normetra.ticket.ErroQR
import com.normetra.ticket.TipoErroQR

/** Motivo legível para cada tipo de erro do QR. */
private val MOTIVOS = mapOf(
    TipoErroQR.FORMATO to "Este QR não é de um ticket Vagamax.",
    TipoErroQR.VERSAO to "QR de uma versão de ticket que este app não lê.",
    TipoErroQR.PAYLOAD to "QR do ticket com dados inválidos.",
    TipoErroQR.ASSINATURA to "Assinatura do ticket inválida: o QR não foi emitido por um aparelho da unidade.",
)

/**
 * getValue throws NoSuchElementException for any TipoErroQR not among the four keys in MOTIVOS.
 */
fun motivoDoErroDoQR(erro: ErroQR): String = MOTIVOS.getValue(erro.tipo)
