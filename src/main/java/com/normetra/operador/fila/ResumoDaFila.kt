package com.normetra.operador.fila

import com.normetra.dados.StatusDoPedido
import com.normetra.operador.texto.quantidade
import kotlin.time.Duration
import kotlin.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A fila em números: as leituras do topo e os avisos que pedem ação do operador.
 *
 * Tudo aqui é computado a partir da lista exibida: [itens] é a fonte única de [numero], [resumo],
 * [prontos] e [acimaDoLimite].
 */
data class ResumoDaFila(
    val itens: List<ItemDaFila>,
    /** Tempo de espera acima do qual a casa pede ação; o padrão é [LIMITE_DE_ESPERA_PADRAO]. */
    val limite: Duration = LIMITE_DE_ESPERA_PADRAO,
) {
    /** Pedidos acima do [limite]. */
    private val acimaDoLimite: Int get() = itens.count { it.acimaDoLimite }

    /** Quantidade de itens da fila, como texto. */
    val numero: String get() = itens.size.toString()

    /** "2 > 5 min" — o rótulo curto do limite, e `null` quando ninguém furou o limite. */
    val rotuloDoLimite: String? get() = acimaDoLimite.takeIf { it > 0 }?.let { "$it > ${limite.inWholeMinutes} min" }

    /** "6 pedidos" — a fila por inteiro contada em pedidos. */
    val pedidos: String get() = quantidade(itens.size, "pedido", "pedidos")

    /** Título da fila do operador na home. */
    val tituloDaHome: String get() = "Fila agora · $pedidos"

    /** Os pedidos prontos para entrega. */
    val prontos: List<ItemDaFila> get() = itens.filter { it.status == StatusDoPedido.PRONTO }

    /** As três leituras do topo da fila: "3 aguardando · 1 em manobra · 2 prontos". */
    val resumo: String
        get() =
            listOf(
                "${quantos(StatusDoPedido.SOLICITADO)} aguardando",
                // "Aceito" e "A caminho" somam como uma leitura só.
                "${quantos(StatusDoPedido.ACEITO) + quantos(StatusDoPedido.A_CAMINHO)} em manobra",
                quantidade(quantos(StatusDoPedido.PRONTO), "pronto", "prontos"),
            ).joinToString(" · ")

    /** Aviso operacional no topo da fila, ou `null` quando ninguém furou o limite. */
    val avisoDoLimite: String?
        get() =
            acimaDoLimite.takeIf { it > 0 }?.let {
                "${quantidade(it, "pedido", "pedidos")} acima do limite de ${limite.inWholeMinutes} min"
            }

    /**
     * Each call scans all of itens, so resumo goes through the list once per status it reads (four
     * times). A status with no items counts 0.
     */
    private fun quantos(status: StatusDoPedido): Int = itens.count { it.status == status }

    /**
     * de measures every item against the same agora, so the waits and the over-limit count all
     * refer to one instant. VAZIA and de both keep LIMITE_DE_ESPERA_PADRAO; any other limit has to
     * go through the constructor.
     */
    companion object {
        /** A fila sem nenhum pedido. */
        val VAZIA = ResumoDaFila(emptyList())

        /** Monta o resumo a partir dos pedidos da fila, medidos em [agora]. */
        fun de(
            pedidos: List<PedidoDaFila>,
            agora: Instant,
        ): ResumoDaFila = ResumoDaFila(pedidos.map { ItemDaFila.de(it, agora) })
    }
}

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
