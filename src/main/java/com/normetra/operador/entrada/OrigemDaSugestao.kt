package com.normetra.operador.entrada

/**
 * De onde veio a sugestão de um campo, com o rótulo que o acompanha.
 */
enum class OrigemDaSugestao(
    val rotulo: String,
) {
    /**
     * The label goes beside a field filled from this source; manual choices have none.
     */
    HISTORICO("pelo histórico"),
    CAMERA("pela câmera"),
}
