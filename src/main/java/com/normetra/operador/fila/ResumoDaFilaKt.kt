package com.normetra.operador.fila

import com.normetra.dados.StatusDoPedido
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Tempo de espera padrão acima do qual um pedido fica acima do limite. */
val LIMITE_DE_ESPERA_PADRAO = 5.toDuration(DurationUnit.MINUTES)

/** Margem antes do limite de espera. */
val MARGEM_ANTES_DO_LIMITE = 2.toDuration(DurationUnit.MINUTES)

/** O rótulo deste status. */
fun rotuloDoStatus(status: StatusDoPedido): String =
    when (status) {
        // This when has no else branch and yields a value, so a new StatusDoPedido value will not
        // compile until it gets a label here. ACEITO and A_CAMINHO keep separate labels even
        // though resumo counts them together.
        StatusDoPedido.SOLICITADO -> "Aguardando"
        StatusDoPedido.ACEITO -> "Aceito"
        StatusDoPedido.A_CAMINHO -> "A caminho"
        StatusDoPedido.PRONTO -> "Pronto"
        StatusDoPedido.ENTREGUE -> "Entregue"
        StatusDoPedido.CANCELADO -> "Cancelado"
    }

private const val SEM_VEICULO = "Veículo sem descrição"

private const val SEM_VAGA = "Sem vaga"

private const val SEM_ORIGEM = "Origem não informada"

/** A origem como o operador a diz: "Balcão", "Totem"; uma origem desconhecida aparece como veio. */
fun rotuloDaOrigem(origem: String): String = ORIGENS[origem] ?: origem

/** Rótulos das origens conhecidas de pedido. */
private val ORIGENS: Map<String, String> =
    mapOf(
        "balcao" to "Balcão",
        "totem" to "Totem",
        "cliente_qr" to "QR do ticket",
        "app" to "App",
        "api" to "API",
        "sistema" to "Sistema",
    )

/** O número do selo da fila, ou `null` quando não há pedidos. */
fun seloDaFila(quantos: Int): String? = quantos.takeIf { it > 0 }?.toString()
