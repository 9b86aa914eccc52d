package com.normetra.operador.configuracao

/** Resultado da leitura da configuração. */
sealed interface ResultadoDaConfiguracao {
    /** Todos os itens pedidos têm valor válido. */
    data class Completa(val configuracao: ConfiguracaoDoApp) : ResultadoDaConfiguracao

    /**
     * Ao menos um item pedido está ausente ou é inválido. [problemas] vem completo, não só o
     * primeiro.
     */
    data class Incompleta(val problemas: List<ProblemaDeConfiguracao>) : ResultadoDaConfiguracao
}
