/*
 * Reads, in one transaction, a stay's non-cancelled charges, the approved device payments of
 * charges without valor_pago, and the completed refunds of those payments. ler runs these three
 * queries in that order and skips each one when the step before found nothing to look up. somar
 * then adds up the amount already collected from what ler read.
 */
package com.normetra.operador.saida

import com.normetra.calculo.lerDinheiro
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.internal.PowerSyncTransaction

/**
 * O que o cliente já pagou por uma estadia, lido da base local.
 */
class LinhasDoCobrado private constructor(
    private val cobrancas: List<CobrancaAnterior>,
    private val pagamentos: List<PagoNoAparelho>,
    private val estornos: List<Estornado>,
) {
    /**
     * Cobrança com `valor_pago` vale esse valor sem conferir o resto.
     *
     * Cobrança sem `valor_pago` vale o que o aparelho registrou em pagamentos
     * aprovados dela, menos o que voltou em estornos concluídos.
     */
    fun somar(): CobradoAntes {
        // Refunds are summed per payment: two completed refunds of 300 and 200 on one payment give
        // 500 for that payment's id.
        val devolvidoPorPagamento = estornos.groupBy { it.pagamentoId }
            .mapValues { (_, doPagamento) -> doPagamento.sumOf { lerDinheiro(it.valor) } }

        // Each payment counts its value minus its refunds, so a 1000 payment with 500 refunded
        // adds 500 to its charge.
        val noAparelhoPorCobranca = pagamentos.groupBy { it.cobrancaId }
            .mapValues { (_, doCarro) ->
                doCarro.sumOf { lerDinheiro(it.valor) - (devolvidoPorPagamento[it.id] ?: 0L) }
            }

        // A charge with neither valor_pago nor approved payments adds 0, but it still counts in
        // the number of charges.
        val total = cobrancas.sumOf { cobranca ->
            cobranca.valorPago?.let { lerDinheiro(it) }
                ?: noAparelhoPorCobranca[cobranca.id]
                ?: 0L
        }
        return CobradoAntes(cobrancas.size, total)
    }

    companion object {
        /**
         * The cancelada filter runs in Kotlin, so a charge whose status is null is kept.
         */
        fun ler(tx: PowerSyncTransaction, estadiaId: String): LinhasDoCobrado {
            val cobrancas = tx.getAll(
                "SELECT id, valor_pago, status FROM cobrancas WHERE estadia_id = ?",
                listOf(estadiaId),
            ) { row ->
                CobrancaAnterior(
                    id = row.getString("id"),
                    valorPago = row.getStringOptional("valor_pago"),
                    status = row.getStringOptional("status"),
                )
            }.filter { it.status != "cancelada" }

            val cobrancasSemResposta = cobrancas.filter { it.valorPago == null }.map { it.id }

            // Só as cobranças sem valor_pago precisam dos pagamentos aprovados no aparelho.
            val pagamentos = if (cobrancasSemResposta.isEmpty()) {
                emptyList()
            } else {
                // There is one placeholder per charge id, and the status parameter goes last to
                // match the final ?. The empty-list guard above keeps the IN clause from being
                // empty.
                tx.getAll(
                    "SELECT id, cobranca_id, valor FROM pagamentos " +
                        "WHERE cobranca_id IN (${cobrancasSemResposta.joinToString { "?" }}) AND status = ?",
                    cobrancasSemResposta + "aprovado",
                ) { row ->
                    PagoNoAparelho(
                        id = row.getString("id"),
                        cobrancaId = row.getString("cobranca_id"),
                        valor = row.getString("valor"),
                    )
                }
            }

            // Estornos concluídos desses pagamentos, para descontar do que foi pago.
            val estornos = if (pagamentos.isEmpty()) {
                emptyList()
            } else {
                // The placeholders are built from pagamentos itself, so their count matches the
                // ids passed before concluido.
                tx.getAll(
                    "SELECT pagamento_id, valor FROM estornos " +
                        "WHERE pagamento_id IN (${pagamentos.joinToString { "?" }}) AND status = ?",
                    pagamentos.map { it.id } + "concluido",
                ) { row ->
                    Estornado(
                        pagamentoId = row.getString("pagamento_id"),
                        valor = row.getString("valor"),
                    )
                }
            }

            return LinhasDoCobrado(cobrancas, pagamentos, estornos)
        }
    }
}
