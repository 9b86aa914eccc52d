package com.normetra.operador.fila

/** O estado da cobrança da estadia na entrega do veículo. */
enum class PagamentoDaEntrega {
    FORA_DO_APARELHO,

    /** Cobrança em aberto. */
    EM_ABERTO,

    /** Cobrança paga. */
    PAGA,

    /** A estadia já saiu do pátio. */
    FORA_DO_PATIO,
}
