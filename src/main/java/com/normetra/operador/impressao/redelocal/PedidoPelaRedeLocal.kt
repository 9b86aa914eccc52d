package com.normetra.operador.impressao.redelocal

import com.normetra.operador.impressao.OrigemDoPedido
import com.normetra.ticket.TicketImpresso
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * O pedido de impressão que chega pela rede local: leva um ticket ou um
 * documento, nunca os dois.
 *
 * [origem] diz de onde veio o pedido e [autorizadoPor] quem o autorizou;
 * um documento nunca tem quem autorizou.
 */
data class PedidoPelaRedeLocal(
    val pedidoId: String,
    val celularId: String,
    /** Só pode vir nulo quando o pedido é de documento. */
    val estadiaId: String?,
    val origem: OrigemDoPedido,
    val autorizadoPor: String?,
    val ticket: TicketImpresso?,
    /** O documento como texto JSON, guardado bruto. */
    val documento: String? = null,
) {
    init {
        // Exactly one of ticket and document must be present; both or neither is rejected.
        require((ticket == null) != (documento == null)) {
            "o pedido leva o ticket ou o documento"
        }
        // Origin DOCUMENTO and the presence of a document go together, in both directions.
        require((origem == OrigemDoPedido.DOCUMENTO) == (documento != null)) {
            "a origem documento é só do documento"
        }
        require(!(origem == OrigemDoPedido.DOCUMENTO && autorizadoPor != null)) {
            "o documento não tem quem autorizou"
        }
        // Sem documento o pedido é de ticket, e o ticket precisa da estadia.
        require(estadiaId != null || documento != null) {
            "o ticket é sempre de uma estadia"
        }
    }

    /** A estadia de um pedido de ticket, que o init garante não ser nula. */
    val estadiaDoTicket: String get() = estadiaId!!

    fun paraJson(): String = buildJsonObject {
        put("pedido_id", pedidoId)
        put("celular_id", celularId)
        // A null stay or authorizer is written as JSON null, not left out.
        put("estadia_id", estadiaId)
        put("origem", origem.valor)
        put("autorizado_por", autorizadoPor)
        ticket?.let { put("ticket", ticketEmJson(it)) }
        // O documento já é JSON: vai como elemento, não como texto.
        documento?.let { put("documento", Json.parseToJsonElement(it)) }
    }.toString()

    companion object {
        // The document is read back re-serialized from the parsed element, so its text may differ
        // in spacing from what was sent.
        fun deJson(texto: String) = lerJson(texto) {
            // Building through the constructor runs init, so JSON that breaks these rules throws
            // here.
            PedidoPelaRedeLocal(
                pedidoId = it.texto("pedido_id"),
                celularId = it.texto("celular_id"),
                estadiaId = it.textoOuNulo("estadia_id"),
                origem = OrigemDoPedido.doValor(it.texto("origem")),
                autorizadoPor = it.textoOuNulo("autorizado_por"),
                ticket = it.presente("ticket")?.let { el -> ticketDeJson(el.jsonObject) },
                documento = it.presente("documento")?.toString(),
            )
        }
    }
}
