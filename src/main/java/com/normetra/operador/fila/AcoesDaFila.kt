package com.normetra.operador.fila

import com.normetra.dados.MudancaDaVez
import com.normetra.dados.MudancaDoPedido
import com.normetra.dados.SolicitacaoDeRetirada
import com.normetra.dados.ValidacaoDaEntrega
import kotlin.time.Instant

/** Os gestos do atendente sobre os pedidos, as estadias e a vez. */
interface AcoesDaFila {
    /** Um condutor pede o veículo de volta. */
    suspend fun solicitar(estadiaId: String, usuarioId: String, agora: Instant): SolicitacaoDeRetirada

    /**
     * Only aceitar takes versao; the other pedido gestures receive no version.
     */
    suspend fun aceitar(pedidoId: String, versao: Int, usuarioId: String, agora: Instant): MudancaDoPedido
    suspend fun aCaminho(pedidoId: String, agora: Instant): MudancaDoPedido
    suspend fun pronto(pedidoId: String, agora: Instant): MudancaDoPedido
    /**
     * entregaSemPagamentoAutorizadaPor is nullable, so callers may pass no authorizer.
     */
    suspend fun entregar(
        pedidoId: String,
        validacao: ValidacaoDaEntrega,
        usuarioId: String,
        agora: Instant,
        entregaSemPagamentoAutorizadaPor: String?,
    ): MudancaDoPedido

    suspend fun cancelar(pedidoId: String, agora: Instant): MudancaDoPedido

    /**
     * The status comes back as a plain String, not an enum.
     */
    suspend fun statusDaEstadia(estadiaId: String): String?

    /** A chave pública do recibo, buscada pelo aparelho da unidade. */
    suspend fun chavePublica(unidadeId: String, aparelhoCodigo: String): String?

    /** Os gestos sobre a vez. */
    suspend fun ficarDisponivel(unidadeId: String, usuarioId: String, agora: Instant): MudancaDaVez
    /**
     * Unlike ficarDisponivel and sairDaVez, pausar receives no agora instant.
     */
    suspend fun pausar(unidadeId: String, usuarioId: String): MudancaDaVez
    suspend fun sairDaVez(unidadeId: String, usuarioId: String, agora: Instant): MudancaDaVez

    /** Registra a saída de uma estadia já paga. */
    suspend fun saidaDaPaga(estadiaId: String, agora: Instant)

    /** Registra a saída de uma estadia sem pagamento. */
    suspend fun saidaSemPagamento(estadiaId: String, agora: Instant)
}
