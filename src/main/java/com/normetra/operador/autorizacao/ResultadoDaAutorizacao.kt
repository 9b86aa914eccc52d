package com.normetra.operador.autorizacao

/** A resposta do pedido de autorização ao supervisor. */
sealed interface ResultadoDaAutorizacao {
    /** Autorizada; [usuarioId] é o do supervisor que autorizou. */
    data class Autorizada(val usuarioId: String) : ResultadoDaAutorizacao

    /** Recusada, com a frase que o operador lê. */
    data class Recusada(val mensagem: String) : ResultadoDaAutorizacao
}
