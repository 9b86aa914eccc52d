package com.normetra.operador.saida

import com.normetra.operador.dinheiro.Reais

/**
 * Textos da saída de estadia reaberta: cobra a estadia inteira e desconta o que
 * já foi pago antes da reabertura.
 */
object TextosDaReabertura {
    const val TOTAL_DA_ESTADIA = "Total da estadia"
    const val JA_PAGO = "Já pago antes da reabertura"
    const val A_COBRAR = "A cobrar"
    const val TOTAL = "Total"
    const val ENCERRAR_SEM_COBRANCA = "Encerrar sem cobrança"
    const val SEM_PAGO_ANTES = "Estadia reaberta: o que foi cobrado antes da reabertura não ficou pago " +
        "(estornado ou não recebido). A cobrança é da estadia inteira, desde a entrada."
    /**
     * Both endings start with a space because they are appended after a sentence ending in a
     * period.
     */
    private const val SEM_COBRANCA_NOVA = " A saída encerra sem cobrança nova."
    private const val DESCONTO_EM_ZERO = " O desconto fica registrado numa cobrança de R$ 0,00."

    /**
     * Aviso mostrado antes da cobrança da estadia reaberta; nulo quando não há o que avisar.
     */
    fun aviso(
        cobradoAntes: CobradoAntes,
        reabertura: DiferencaDaReabertura?,
        comDesconto: Boolean,
    ): String? {
        if (reabertura == null) {
            // Sem diferença calculada a cobrança é da estadia inteira; só se avisa
            // quando houve cobrança antes da reabertura.
            return SEM_PAGO_ANTES.takeIf { cobradoAntes.cobrancas > 0 }
        }
        val pago = Reais.formatar(reabertura.pagoAntes)
        // A positive amount to charge takes precedence. The discount flag only matters when
        // nothing is left to charge.
        if (reabertura.aCobrar > 0L) {
            return "Estadia reaberta: o total é da estadia inteira, desde a entrada. " +
                "O que já foi pago antes da reabertura ($pago) fica como está e é " +
                "descontado: só a diferença é cobrada agora."
        }
        // Shared ending for both no-charge texts below.
        val fim = if (comDesconto) {
            DESCONTO_EM_ZERO
        } else {
            SEM_COBRANCA_NOVA
        }
        // Zero excess means the earlier payment exactly covers the stay. Otherwise the text shows
        // the excess and says no refund happens automatically.
        return if (reabertura.excedente == 0L) {
            "Estadia reaberta: o que já foi pago antes da reabertura ($pago) cobre a " +
                "estadia inteira. Não há nada a cobrar." + fim
        } else {
            "Estadia reaberta: o que já foi pago antes da reabertura ($pago) passa " +
                "do total da estadia inteira (${Reais.formatar(reabertura.totalDaEstadia)}) " +
                "em ${Reais.formatar(reabertura.excedente)}. Não há nada a cobrar, e " +
                "nada é devolvido sozinho: se o cliente tiver direito à diferença, " +
                "a devolução é aberta por uma pessoa." + fim
        }
    }

    fun concluida(reabertura: DiferencaDaReabertura, semCobranca: Boolean): String {
        val inteira = Reais.formatar(reabertura.totalDaEstadia)
        val pago = Reais.formatar(reabertura.pagoAntes)
        // Order matters: a positive amount to charge is reported even when semCobranca is true.
        return when {
            reabertura.aCobrar > 0L -> "Estadia reaberta: cobrada só a diferença. " +
                "Estadia inteira $inteira; já pago antes da reabertura $pago."
            semCobranca -> "Estadia reaberta: saída sem cobrança nova. " +
                "Estadia inteira $inteira; já pago antes da reabertura $pago."
            // Nada a cobrar: o desconto fica registrado numa cobrança de R$ 0,00.
            else -> "Estadia reaberta: nada a cobrar; o desconto ficou registrado " +
                "numa cobrança de R$ 0,00. Estadia inteira $inteira; " +
                "já pago antes da reabertura $pago."
        }
    }
}
