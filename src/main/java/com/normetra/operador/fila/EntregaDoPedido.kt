package com.normetra.operador.fila

import com.normetra.dados.StatusDaEstadia
import com.normetra.dados.ValidacaoDaEntrega
import com.powersync.PowerSyncException
import kotlin.time.Instant

/**
 * Entrega o carro de um pedido da fila e, em seguida, registra a saída
 * da estadia pelo caminho de pagamento escolhido.
 */
class EntregaDoPedido(
    private val acoes: AcoesDaFila,
    private val usuarioId: String,
    private val agora: () -> Instant,
) {
    /**
     * Lê como a estadia está no que o aparelho viu. `null` quer dizer que
     * a estadia não está no aparelho.
     */
    suspend fun pagamento(estadiaId: String): PagamentoDaEntrega =
        when (acoes.statusDaEstadia(estadiaId)) {
            // Checked separately because a null status is never in SEM_PAGAMENTO and would
            // otherwise fall into FORA_DO_PATIO.
            null -> PagamentoDaEntrega.FORA_DO_APARELHO
            in SEM_PAGAMENTO -> PagamentoDaEntrega.EM_ABERTO
            StatusDaEstadia.PAGA.valor -> PagamentoDaEntrega.PAGA
            else -> PagamentoDaEntrega.FORA_DO_PATIO
        }

    /**
     * Grava a entrega do pedido; se a mudança trouxer uma mensagem, ela é
     * o resultado, senão registra a saída da estadia.
     */
    suspend fun entregar(
        pedidoId: String,
        estadiaId: String,
        validacao: ValidacaoDaEntrega,
        pagamento: PagamentoDaEntrega,
        autorizadaPor: String? = null,
    ): ResultadoDaEntrega {
        val mudanca =
            try {
                // Only PowerSyncException becomes NaoGravada; any other exception propagates to
                // the caller.
                acoes.entregar(pedidoId, validacao, usuarioId, agora(), autorizadaPor)
            } catch (_: PowerSyncException) {
                // Falha ao gravar a entrega no banco local.
                return ResultadoDaEntrega.NaoGravada(
                    "Não foi possível gravar no aparelho. Tente de novo.",
                )
            }
        // A message from the change ends the delivery here, so no exit is registered for the stay,
        // yet the result is still Feita.
        MensagensDaFila.da(mudanca)?.let { return ResultadoDaEntrega.Feita(it) }

        // Reaching this point means the delivery is already saved; a failed exit only changes the
        // banner text and never turns the result into NaoGravada.
        return ResultadoDaEntrega.Feita(saidaDoCarro(estadiaId, pagamento))
    }

    /**
     * Registra a saída da estadia e diz no banner o que aconteceu: paga
     * (saiu pela paga) ou em aberto (o valor fica como pendência no
     * servidor).
     *
     * O texto depende do parâmetro `pagamento`, observado antes da
     * entrega, e não de uma nova leitura da estadia.
     */
    private suspend fun saidaDoCarro(
        estadiaId: String,
        pagamento: PagamentoDaEntrega,
    ): String =
        try {
            when (pagamento) {
                PagamentoDaEntrega.PAGA -> {
                    // agora() is read again, so the exit time can differ from the delivery time.
                    acoes.saidaDaPaga(estadiaId, agora())
                    "Veículo entregue."
                }
                PagamentoDaEntrega.EM_ABERTO -> {
                    acoes.saidaSemPagamento(estadiaId, agora())
                    "Veículo entregue sem pagamento. O valor em aberto fica como pendência no servidor."
                }
                // Fora do pátio ou fora do aparelho: nenhuma saída é registrada.
                else -> "Veículo entregue."
            }
        } catch (_: PowerSyncException) {
            "Veículo entregue, mas a saída da estadia não foi gravada. Registre a saída pela tela de saída."
        }
}

/**
 * Valores dos status de estadia em aberto, ainda sem pagamento.
 */
internal val SEM_PAGAMENTO = StatusDaEstadia.EM_ABERTO.map { it.valor }
