package com.normetra.operador.fila

import com.normetra.dados.ValidacaoDaEntrega

/**
 * A conversa em curso ao entregar um veículo ao cliente.
 *
 * Guarda a validação escolhida, o erro a mostrar, a cobrança em aberto e o
 * pedido de autorização do supervisor (e-mail e senha digitados).
 */
data class EntregaEmAndamento(
    val pedidoId: String,
    val estadiaId: String,
    val placa: String?,
    val validacao: ValidacaoDaEntrega = ValidacaoDaEntrega.CODIGO,
    val erro: String? = null,
    val gravando: Boolean = false,
    val cobrancaEmAberto: Boolean = false,
    val semPagamentoPermitido: Boolean = false,
    val pedindoAutorizacao: Boolean = false,
    val emailDoSupervisor: String = "",
    val senhaDoSupervisor: String = "",
) {
    /** A pergunta de confirmação da entrega. */
    val pergunta: String
        get() = "Entregar ${placa ?: "o veículo"} ao cliente?"

    /** A etapa da conversa em que ela aguarda a confirmação do operador. */
    val confirmando: Boolean
        get() = !cobrancaEmAberto && erro == null
}
