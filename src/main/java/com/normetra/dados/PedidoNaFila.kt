package com.normetra.dados

import kotlin.time.Duration
import kotlin.time.Instant

/** O pedido de retirada como aparece na fila, com a placa da estadia. */
data class PedidoNaFila(
    val id: String,
    val estadiaId: String,
    val placa: String?,
    val status: StatusDoPedido,
    val prioridade: Int,
    val solicitadoEm: Instant,
    val aceitoPor: String?,
    val versao: Int,
    val atribuidoA: String? = null, // a quem o pedido foi atribuído
    val atualizadoEm: Instant? = null, // a última atualização do pedido
    val treinamento: Boolean = false, // pedido feito em modo de treinamento
) {
    /**
     * This is negative when solicitadoEm is later than agora. For example, a request at 10:00:00
     * with agora at 10:04:30 gives 4m 30s.
     */
    fun espera(agora: Instant): Duration = agora - solicitadoEm // quanto tempo passou desde o pedido
}
