package com.normetra.ticket

/**
 * Motivo pelo qual o conteúdo de um QR Code não foi aceito.
 */
enum class TipoErroQR {

    /** O conteúdo não tem o formato esperado. */
    FORMATO,

    /** O formato é conhecido, mas a versão não é suportada. */
    VERSAO,

    /** Reconheceu o formato, mas o payload não é o esperado. */
    PAYLOAD,

    /** A assinatura não confere. */
    ASSINATURA,
}
