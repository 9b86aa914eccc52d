/*
 * Reads the approved payments of a stay from the local PowerSync database as a live list, and
 * changes the payment method of one payment. Both queries share CAMPOS and the same LEFT JOINs, so
 * a payment comes back as one row per non-refused refund, and comOsEstornos folds those rows back
 * into one per payment. trocar re-reads the payment inside a write transaction and runs an ordered
 * set of checks. It then updates only the columns the change touches and reports rule failures as
 * ResultadoDaTrocaDoMeio values rather than exceptions.
 */
package com.normetra.operador.pagamento

import com.normetra.calculo.formatarDinheiro
import com.normetra.calculo.lerDinheiro
import com.normetra.operador.caixa.ModoDoCaixa
import com.normetra.operador.dinheiro.MeioDePagamento
import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Lê, no PowerSync local, os pagamentos da estadia e troca a forma de pagamento de um deles.
 */
class EdicaoDaFormaDePagamentoLocal(private val banco: PowerSyncDatabase) : TrocasDoMeio {
    /** Os pagamentos da estadia que o operador edita (aprovados), reativos a mudanças. */
    fun pagamentosDaEstadia(estadiaId: String): Flow<List<PagamentoParaEditar>> =
        banco.watch(
            sql = SQL_DA_ESTADIA,
            parameters = listOf(estadiaId),
        ) { it.pagamento() }.map { linhas -> comOsEstornos(linhas) }

    /**
     * The payment is read again inside the same writeTransaction that updates it, so the checks
     * and the UPDATE see the same row, even if the list shown on screen is stale.
     */
    override suspend fun trocar(troca: TrocaDoMeio): ResultadoDaTrocaDoMeio =
        banco.writeTransaction { tx ->
            val atual = comOsEstornos(
                tx.getAll(
                    sql = SQL_DO_PAGAMENTO,
                    parameters = listOf(troca.pagamentoId),
                ) { it.pagamento() },
            ).firstOrNull()
            // antigo is null when atual is missing or its meioConhecido is null; that case ends in
            // PAGAMENTO_DESCONHECIDO or NAO_EDITAVEL below.
            val antigo = atual?.meioConhecido
            // Card data is only used when the new method asks for it and the payment itself
            // levaDadosDoCartao; otherwise cartao stays null even if troca.cartao was filled.
            val pedeCartao = troca.novo.pedeDadosDoCartao && atual?.levaDadosDoCartao == true

            val cartao = if (pedeCartao) {
                troca.cartao?.limpos()
            } else {
                null
            }
            when {
                // The first matching branch wins, so the order decides the answer: a payment
                // already edited twice whose new method equals the old gets LIMITE, not
                // MESMO_MEIO.
                atual == null -> ResultadoDaTrocaDoMeio.PAGAMENTO_DESCONHECIDO
                antigo == null || !atual.editavel -> ResultadoDaTrocaDoMeio.NAO_EDITAVEL
                // edicoes counts earlier method changes: 0 and 1 pass, and at 2 the third change
                // is refused.
                atual.edicoes >= 2 -> ResultadoDaTrocaDoMeio.LIMITE
                troca.novo == antigo -> ResultadoDaTrocaDoMeio.MESMO_MEIO
                troca.novo.emDinheiro && !atual.podeIrParaDinheiro ->
                    ResultadoDaTrocaDoMeio.DINHEIRO_SEM_CAIXA
                // The NSU is checked after limpos(); a null or empty NSU blocks the write.
                pedeCartao && cartao?.nsu.isNullOrEmpty() ->
                    ResultadoDaTrocaDoMeio.SEM_NSU
                else -> {
                    // Column names come only from the fixed keys in colunasDaTroca; values go in
                    // as parameters, with the id appended last for the WHERE placeholder, e.g.
                    // "UPDATE pagamentos SET meio = ?, edicoes_meio = ? WHERE id = ?".
                    val colunas = colunasDaTroca(atual, antigo, troca.novo, cartao)
                    tx.execute(
                        "UPDATE pagamentos SET ${colunas.keys.joinToString { "$it = ?" }} WHERE id = ?",
                        colunas.values.toList() + atual.id,
                    )
                    // FEITA is returned only after execute completes; an exception from execute
                    // leaves trocar without a result.
                    ResultadoDaTrocaDoMeio.FEITA
                }
            }
        }

    /** As colunas que a troca altera — o resto do pagamento não muda. */
    private fun colunasDaTroca(
        pagamento: PagamentoParaEditar,
        antigo: MeioDePagamento,
        novo: MeioDePagamento,
        cartao: DadosDoCartao?,
    ): Map<String, Any?> {
        // linkedMapOf keeps insertion order, so keys and values line up in the UPDATE;
        // edicoes_meio goes from the read count plus one, e.g. 1 to 2.
        val colunas = linkedMapOf<String, Any?>(
            "meio" to novo.valor,
            "edicoes_meio" to pagamento.edicoes + 1,
        )
        // When either side involves card data, the card columns are rewritten; moving from a card
        // method to one that does not ask for card data writes nulls, because cartao is null then.
        if (pagamento.levaDadosDoCartao && (novo.pedeDadosDoCartao || antigo.pedeDadosDoCartao)) {
            colunas["nsu"] = cartao?.nsu
            colunas["bandeira"] = cartao?.bandeira
            colunas["codigo_autorizacao"] = cartao?.codigoAutorizacao
        }
        // Moving into or out of cash clears valor_recebido and resets troco to a formatted zero.
        if (novo.emDinheiro || antigo.emDinheiro) {
            colunas["valor_recebido"] = null
            colunas["troco"] = formatarDinheiro(0L)
        }
        return colunas
    }

    /**
     * Maps one joined row; edicoes is never null thanks to coalesce, and daMaquininha is true when
     * either terminal_id or dados_brutos is present.
     */
    private fun SqlCursor.pagamento() = PagamentoParaEditar(
        id = getString("id"),
        meio = getString("meio"),
        origem = getString("origem"),
        status = getString("status"),
        valor = lerDinheiro(getString("valor")),
        pagoEm = getString("pago_em"),
        caixaId = getStringOptional("caixa_id"),
        comEstorno = getStringOptional("estorno_id") != null,
        edicoes = getLong("edicoes").toInt(),
        daMaquininha =
            getStringOptional("terminal_id") != null || getStringOptional("dados_brutos") != null,
        modoDoCaixa = ModoDoCaixa.Companion.de(getStringOptional("modo_caixa")),
    )

    /** Junta as linhas de um mesmo pagamento (uma por estorno), marcando se alguma tem estorno. */
    private fun comOsEstornos(linhas: List<PagamentoParaEditar>): List<PagamentoParaEditar> =
        linhas.groupBy { it.id }.map { (_, doPagamento) ->
            doPagamento.first().copy(comEstorno = doPagamento.any { it.comEstorno })
        }

    private companion object {
        /**
         * coalesce turns a never-edited payment's null edicoes_meio into 0.
         */
        const val CAMPOS =
            "p.id, p.meio, p.origem, p.status, p.valor, p.pago_em, p.caixa_id, " +
                "coalesce(p.edicoes_meio, 0) AS edicoes, p.terminal_id, p.dados_brutos, " +
                "s.id AS estorno_id, un.modo_caixa"

        /**
         * Refunds with status 'recusado' are left out of the join, so a payment whose only refunds
         * were refused gets estorno_id null and counts as without refund.
         */
        const val ESTORNOS_E_UNIDADE =
            "LEFT JOIN estornos s ON s.pagamento_id = p.id AND s.status <> 'recusado' " +
                "LEFT JOIN unidades un ON un.id = p.unidade_id"

        /**
         * Ordering by pago_em then id keeps the list stable; groupBy in comOsEstornos keeps
         * first-seen order, so the order survives the folding.
         */
        const val SQL_DA_ESTADIA = """
            SELECT $CAMPOS
            FROM cobrancas c
            JOIN pagamentos p ON p.cobranca_id = c.id
            $ESTORNOS_E_UNIDADE
            WHERE c.estadia_id = ? AND p.status = 'aprovado'
            ORDER BY p.pago_em, p.id
        """

        /**
         * Unlike SQL_DA_ESTADIA there is no status filter, so a payment that is no longer
         * 'aprovado' is still found and the decision rests on the checks in trocar.
         */
        const val SQL_DO_PAGAMENTO = "SELECT $CAMPOS FROM pagamentos p $ESTORNOS_E_UNIDADE WHERE p.id = ?"
    }
}
