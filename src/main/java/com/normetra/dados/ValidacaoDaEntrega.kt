package com.normetra.dados

/**
 * Como o guardador conferiu o ticket antes de entregar o carro.
 */
enum class ValidacaoDaEntrega(val valor: String) {
    /**
     * Unlike the other enums here, this one has no doValor lookup.
     */
    QR("qr"),
    CODIGO("codigo"),
    SEM_TICKET("sem_ticket"),
}
