@file:JvmName("TicketDoWindowsKt")

package com.normetra.windows.impressao

import com.normetra.operador.impressao.EscPos
import com.normetra.operador.impressao.GeradorDeQr
import com.normetra.operador.impressao.ItemDaPrevia
import com.normetra.operador.impressao.LarguraDoPapel
import com.normetra.operador.impressao.previaDoEscPos
import com.normetra.ticket.TicketImpresso

/**
 * Monta o [EscPos] do desktop, com o [GeradorDeQr] para desenhar o QR.
 */
fun escPosDoWindows(papel: LarguraDoPapel): EscPos = EscPos(papel, GeradorDeQr)

/**
 * A prévia do comprovante: o mesmo ticket que imprime, codificado pelo [EscPos] do desktop e convertido em
 * itens da prévia.
 */
fun previaDaImpressao(ticket: TicketImpresso, papel: LarguraDoPapel): List<ItemDaPrevia> =
    previaDoEscPos(escPosDoWindows(papel).codificar(ticket))
