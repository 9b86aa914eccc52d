package com.normetra.operador.vistoria

/**
 * Os tipos de envio guardados na fila: a vistoria de uma estadia e as fotos
 * de uma liberação sem ticket. Cada um traz os textos que o operador lê.
 */
enum class TipoDeEnvio(
    val titulo: String,
    val naFila: String,
    val aguardandoRegistro: String,
    val enviado: String,
    val naoEnviado: String,
    val fotosSumiram: String
) {
    /**
     * Argument order must match the constructor: titulo, naFila, aguardandoRegistro, enviado,
     * naoEnviado, fotosSumiram. Swapping two of them shows the operator the wrong text.
     */
    VISTORIA(
        "Vistoria",
        "Vistoria na fila de envio",
        "Aguardando a entrada chegar ao servidor para enviar a vistoria",
        "Vistoria enviada",
        "Vistoria não enviada",
        "As fotos da vistoria não estão mais no aparelho."
    ),
    /**
     * Same argument order as VISTORIA.
     */
    LIBERACAO(
        "Liberação sem ticket",
        "Fotos da liberação na fila de envio",
        "Aguardando a liberação chegar ao servidor para enviar as fotos",
        "Fotos da liberação enviadas",
        "Fotos da liberação não enviadas",
        "As fotos da liberação não estão mais no aparelho."
    )
}
