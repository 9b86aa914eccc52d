package com.normetra.operador.configuracao

/** O que há de errado com cada item, para a mensagem de erro ficar clara. */
enum class MotivoDoProblema(val texto: String) {
    /**
     * texto follows the item's descricao in ProblemaDeConfiguracao.texto.
     */
    FALTA("falta"),
    SEM_HTTPS("precisa começar com https://"),
}
