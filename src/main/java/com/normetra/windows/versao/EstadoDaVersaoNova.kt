package com.normetra.windows.versao

/**
 * Onde está a versão nova deste App, do ponto de vista de quem opera a máquina.
 */
sealed interface EstadoDaVersaoNova {
    /** Este App não procura versão nova (fora do Windows, ou sem canal no build). */
    data object Desligada : EstadoDaVersaoNova

    /** Nada maior que a versão atual foi publicado. */
    data object EmDia : EstadoDaVersaoNova

    /** A [versao] está sendo baixada: [recebidos] de [total] bytes. */
    data class Baixando(val versao: Versao, val recebidos: Long, val total: Long) : EstadoDaVersaoNova {
        /** De 0 a 100; um total desconhecido conta como zero. */
        val percentual: Int
            get() = if (total <= 0) 0 else (recebidos * 100 / total).coerceIn(0, 100).toInt()
    }

    /** A [versao] está baixada e extraída, esperando a troca. */
    data class Pronta(val versao: Versao) : EstadoDaVersaoNova

    /** A troca para a [versao] começou; o App vai fechar. */
    data class Trocando(val versao: Versao) : EstadoDaVersaoNova

    /** A troca para a [versao] não aconteceu; [motivo] diz por quê. */
    data class NaoTrocou(val versao: Versao, val motivo: String) : EstadoDaVersaoNova

    /** A procura ou o download falhou; [motivo] diz por quê. */
    data class NaoBaixou(val motivo: String) : EstadoDaVersaoNova
}
