package com.normetra.operador.fila

import com.normetra.dados.StatusDoPedido
import com.normetra.ticket.descricaoDoVeiculo
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Linha da fila na tela do operador, montada a partir do pedido e dos seus
 * detalhes no instante `agora`.
 *
 * O rótulo de cada status vem de [rotuloDoStatus].
 */
data class ItemDaFila(
    val pedidoId: String,
    val estadiaId: String,
    val versao: Int,
    val placa: String?,
    val status: StatusDoPedido,
    /** Descrição do veículo a partir de marca, modelo e cor. */
    val veiculo: String,
    val vaga: String,
    val origem: String,
    val espera: String,
    val acimaDoLimite: Boolean,
    val comQuem: String?,
    /** Já com o piso de zero aplicado, para quem for tratar como número. */
    val esperaEmMinutos: Long = 0,
    /**
     * O pedido ainda aguarda e a espera já entrou na margem antes do limite.
     * Ver [ItemDaFila.de].
     */
    val pertoDoLimite: Boolean = false,
    val codigoRetirada: String? = null,
) {
    val rotuloDoStatus: String get() = rotuloDoStatus(status)
    val vagaEOrigem: String get() = "$vaga · $origem"
    val vagaEEspera: String get() = "$vaga · $espera"

    /** O código de retirada, mostrado só quando o pedido está `PRONTO`. */
    val codigoParaConferir: String?
        get() = if (codigoRetirada != null && status == StatusDoPedido.PRONTO) codigoRetirada else null

    companion object {
        fun de(
            pedidoDaFila: PedidoDaFila,
            agora: Instant,
            limite: Duration = LIMITE_DE_ESPERA_PADRAO,
        ): ItemDaFila {
            val pedido = pedidoDaFila.pedido
            val detalhes = pedidoDaFila.detalhes
            val espera = pedido.espera(agora)
            // Truncates toward zero, so 90 seconds shows as 1 min. A negative wait, with `agora`
            // before the order's start, is floored to 0 rather than shown negative.
            val minutos = espera.inWholeMinutes.coerceAtLeast(0)
            // Anything other than `PRONTO` counts as waiting, so a ready order is never flagged as
            // near or over the limit.
            val aguardando = pedido.status != StatusDoPedido.PRONTO

            // Both flags compare the exact duration, not the truncated minutes, so "10 min" can
            // already be over a 10-minute limit. An order over the limit is also always near it.
            return ItemDaFila(
                pedidoId = pedido.id,
                estadiaId = pedido.estadiaId,
                versao = pedido.versao,
                placa = pedido.placa,
                status = pedido.status,
                veiculo = descricaoDoVeiculo(detalhes?.marca, detalhes?.modelo, detalhes?.cor)
                    ?: "Veículo sem descrição",
                vaga = detalhes?.vaga?.let { "Vaga $it" } ?: "Sem vaga",
                origem = detalhes?.origem?.let(::rotuloDaOrigem) ?: "Origem não informada",
                espera = "cliente aguarda $minutos min",
                acimaDoLimite = aguardando && espera > limite,
                comQuem = detalhes?.aceitoPor?.let { "Com $it" },
                esperaEmMinutos = minutos,
                pertoDoLimite = aguardando && espera >= limite - MARGEM_ANTES_DO_LIMITE,
                codigoRetirada = detalhes?.codigoRetirada,
            )
        }
    }
}
