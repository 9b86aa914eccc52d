package com.normetra.operador.estorno

import com.normetra.calculo.formatarDinheiro
import com.normetra.calculo.lerDinheiro
import com.normetra.dados.Timestamptz
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Flags are stored as integers. Reading compares against SIM, so any stored value other than 1
 * reads as false.
 */
private const val SIM = 1L
private const val NAO = 0L
private const val CONCLUIDO = "concluido"
private const val SOLICITADO = "solicitado"
/**
 * A null charge status reads as not cancelled.
 */
private const val COBRANCA_CANCELADA = "cancelada"

/**
 * Observa os pagamentos aprovados de uma estadia, com o que já foi estornado
 * de cada um, e registra novos estornos na base sincronizada.
 *
 * O valor já devolvido de um pagamento é a soma dos seus estornos não recusados.
 */
class EstornoLocal(
    private val banco: PowerSyncDatabase,
    private val agora: () -> Instant,
) : RegistroDeEstorno {

    /** Pagamentos estornáveis da estadia, com o que já voltou de cada um. */
    fun pagamentosDaEstadia(estadiaId: String): Flow<List<PagamentoEstornavel>> =
        banco.watch(
            sql = SQL_DA_ESTADIA,
            parameters = listOf(estadiaId),
            mapper = { linha ->
                PagamentoEstornavel(
                    id = linha.getString("id"),
                    meio = linha.getString("meio"),
                    valor = lerDinheiro(linha.getString("valor")),
                    estornado = linha.getStringOptional("estornado")?.let(::lerDinheiro) ?: 0,
                    pagoEm = linha.getString("pago_em"),
                    treinamento = linha.getLong("treinamento") == SIM,
                    daCobrancaCancelada = linha.getStringOptional("status_da_cobranca")
                        == COBRANCA_CANCELADA,
                )
            },
        ).map { linhas ->
            // Um pagamento pode ter vários estornos: o que já voltou é a soma deles.
            linhas.groupBy { it.id }.values.map { doPagamento ->
                doPagamento.first().copy(estornado = doPagamento.sumOf { it.estornado })
            }
        }

    /**
     * Every call inserts a new row with a fresh v7 UUID, so repeating a request records a second
     * refund.
     */
    override suspend fun estornar(pedido: PedidoDeEstorno) {
        // One timestamp serves both ocorrido_em and concluido_em, so a cash refund's two times are
        // equal.
        val instante = Timestamptz.escrever(agora())
        val dinheiro = pedido.pagamento.emDinheiro
        // Em dinheiro a devolução é feita na hora: o estorno já nasce concluído.
        banco.execute(
            sql =
            """
            INSERT INTO estornos (id, pagamento_id, caixa_id, valor, motivo, status, ocorrido_em, concluido_em, treinamento)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """,
            parameters = listOf(
                Uuid.generateV7().toString(),
                pedido.pagamento.id,
                pedido.caixaId,
                formatarDinheiro(pedido.valor),
                pedido.motivo,
                if (dinheiro) CONCLUIDO else SOLICITADO,
                instante,
                if (dinheiro) instante else null,
                if (pedido.pagamento.treinamento) SIM else NAO,
            ),
        )
    }

    /**
     * The LEFT JOIN keeps a payment with no refunds as one row whose null estornado maps to 0. Two
     * refunds of 5,00 and 3,00 give two rows that are later summed to 8,00. groupBy keeps
     * first-seen order, so the ORDER BY survives grouping.
     */
    private companion object {
        // Uma linha por estorno não recusado de cada pagamento aprovado da estadia.
        const val SQL_DA_ESTADIA =
            """
            SELECT p.id, p.meio, p.valor, p.pago_em, p.treinamento, s.valor AS estornado, c.status AS status_da_cobranca
            FROM cobrancas c
            JOIN pagamentos p ON p.cobranca_id = c.id
            LEFT JOIN estornos s ON s.pagamento_id = p.id AND s.status <> 'recusado'
            WHERE c.estadia_id = ? AND p.status = 'aprovado'
            ORDER BY p.pago_em, p.id
        """
    }
}
