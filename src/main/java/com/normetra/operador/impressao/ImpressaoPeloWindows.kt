/*
 * Sends a print request for a stay's ticket or for a document to a Windows PC on the local
 * network. Both public `imprimir` overloads feed into `pedir`, which first records the request in
 * `pedidos` and only then sends it. If a pairing is stored, it goes to the located paired PC;
 * otherwise it goes through `semQr` to the PC chosen there. No response at any step yields
 * `NaFila` with the request id, and otherwise the response's `impresso` flag chooses between
 * `Impresso` and `FalhouNoWindows`.
 */
package com.normetra.operador.impressao

import com.normetra.operador.impressao.redelocal.PareamentoGuardado
import com.normetra.operador.impressao.redelocal.PedidoPelaRedeLocal
import com.normetra.operador.impressao.redelocal.RespostaDaImpressaoNaRede
import com.normetra.operador.impressao.redelocal.WindowsPareado
import com.normetra.ticket.DocumentoEmJson
import com.normetra.ticket.DocumentoImpresso
import com.normetra.ticket.TicketImpresso
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Registra o pedido de impressão e o manda para o Windows pareado ou, sem pareamento,
 * para o Windows escolhido sem QR; sem resposta, o pedido fica na fila.
 */
class ImpressaoPeloWindows(
    private val enviar: suspend (
        pc: WindowsPareado,
        pedido: PedidoPelaRedeLocal,
    ) -> RespostaDaImpressaoNaRede?,
    private val pareamento: PareamentoGuardado,
    private val pedidos: PedidosDeImpressaoLocais,
    private val celularId: String,
    private val agora: () -> Instant,
    private val localizar: suspend (WindowsPareado) -> WindowsPareado?,
    private val semQr: PeloWindowsEscolhido,
    private val novoId: () -> Uuid = { Uuid.generateV7() },
) {
    // Ticket path: turns the stay id into a string, passes the old ticket along and sends no
    // document JSON.
    suspend fun imprimir(
        estadia: TicketDaEstadia,
        ticket: TicketImpresso,
        origem: OrigemDoPedido,
        autorizadoPor: String?,
    ): ResultadoDaImpressao =
        pedir(
            EstadiaDoPedido(estadia.estadiaId.toString(), estadia.unidadeId, estadia.treinamento),
            origem,
            autorizadoPor,
            ticketAntigo = ticket,
            documentoJson = null,
        )

    // Document path: origin is always DOCUMENTO, with no authoriser and no old ticket; the
    // document travels only as JSON.
    suspend fun imprimir(
        documento: DocumentoImpresso,
        estadia: EstadiaDoPedido,
    ): ResultadoDaImpressao =
        pedir(estadia, OrigemDoPedido.DOCUMENTO, autorizadoPor = null, ticketAntigo = null, documentoJson = DocumentoEmJson.paraJson(documento))

    private suspend fun pedir(
        estadia: EstadiaDoPedido,
        origem: OrigemDoPedido,
        autorizadoPor: String?,
        ticketAntigo: TicketImpresso?,
        documentoJson: String?,
    ): ResultadoDaImpressao {
        // The same id goes into the stored record and the network request, so both refer to one
        // print.
        val pedidoId = novoId().toString()
        val pareado = pareamento.ler()
        // The chosen PC is read only when no pairing is stored; it can still be null, which leaves
        // `destino` null.
        val sala = if (pareado == null) semQr.escolhido() else null
        // The record is saved before sending, so the request is kept even when no PC answers.
        pedidos.registrar(
            PedidoDeImpressao(
                id = pedidoId,
                unidadeId = estadia.unidadeId,
                estadiaId = estadia.estadiaId,
                origem = origem,
                autorizadoPor = autorizadoPor,
                destino = pareado?.windowsId ?: sala?.id,
                pedidoEm = agora(),
                treinamento = estadia.treinamento,
                documento = documentoJson,
            ),
        )
        val pedido = PedidoPelaRedeLocal(
            pedidoId = pedidoId,
            celularId = celularId,
            estadiaId = estadia.estadiaId,
            origem = origem,
            autorizadoPor = autorizadoPor,
            ticket = ticketAntigo,
            documento = documentoJson,
        )
        val resposta = if (pareado == null) {
            sala?.let { semQr.enviar(it.id, pedido) }
        } else {
            // If the paired PC cannot be located, `enviar` is never called and the response stays
            // null.
            localizar(pareado)
                ?.let { windows -> enviar(windows, pedido) }
        }
        // A null response covers three cases: no pairing and no chosen PC, a failed location, or a
        // send with no reply.
        if (resposta == null) return ResultadoDaImpressao.NaFila(pedidoId)
        return if (resposta.impresso) ResultadoDaImpressao.Impresso else ResultadoDaImpressao.FalhouNoWindows(resposta.motivo)
    }
}
