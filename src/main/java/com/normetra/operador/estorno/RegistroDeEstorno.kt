package com.normetra.operador.estorno

/** Registra estornos. */
interface RegistroDeEstorno {
    /** Registra o estorno descrito no pedido. */
    suspend fun estornar(pedido: PedidoDeEstorno)
}
