package com.normetra.operador.fila

/**
 * Resultado de tentar dar baixa na entrega de um pedido: a baixa foi gravada ou não.
 */
sealed interface ResultadoDaEntrega {
    /** A entrega foi registrada. [mensagem] é um aviso para o operador. */
    data class Feita(
        val mensagem: String,
    ) : ResultadoDaEntrega

    /** A entrega não foi registrada; [mensagem] explica o motivo ao operador. */
    data class NaoGravada(
        val mensagem: String,
    ) : ResultadoDaEntrega
}
