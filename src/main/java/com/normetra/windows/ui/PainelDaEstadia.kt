/*
 * Enumerates the twelve panel kinds of an ongoing stay; ordinals follow declaration order,
 * starting at FORMA_DE_PAGAMENTO.
 */
package com.normetra.windows.ui

import com.normetra.windows.MedidasForaDaCobertura

/** Painéis de uma estadia em andamento. */
@MedidasForaDaCobertura
internal enum class PainelDaEstadia {
    FORMA_DE_PAGAMENTO, EDITAR, CANCELAMENTO, EVASAO, CORRECAO, EDICAO_DA_ENTRADA,
    TROCA_DE_VAGA, REIMPRESSAO, RECIBO, SERVICO, ESTORNO, VISTORIAS
}
