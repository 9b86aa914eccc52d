package com.normetra.operador.impressao

/**
 * Motivo de um pedido de impressão recusado: o código em [valor] e a frase
 * para o operador em [texto].
 */
enum class MotivoDaRecusa(val valor: String, val texto: String) {
    /**
     * NAO_PAREADO and ASSINATURA_INVALIDA both send the operator back to pairing in F9, but
     * PEDIDO_INVALIDO does not.
     */
    NAO_PAREADO(
        valor = "nao_pareado",
        texto = "O celular não está pareado com este computador. Pareie de novo no F9.",
    ),
    ASSINATURA_INVALIDA(
        valor = "assinatura_invalida",
        texto = "A assinatura não confere com o pareamento. Pareie o celular de novo no F9.",
    ),
    PEDIDO_INVALIDO(
        valor = "pedido_invalido",
        texto = "O pedido chegou fora do formato ou com outro celular dentro.",
    ),
}
