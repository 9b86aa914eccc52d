package com.normetra.sync

/**
 * Os cabeçalhos pelos quais este cliente apresenta às chamadas o app que faz o pedido.
 *
 * Os nomes moram aqui, num único lugar, porque quem recebe precisa ler exatamente o que quem manda grafou.
 */
object CabecalhosNormetra {
    /** Qual das clientes ([Plataforma]) fez o pedido. */
    const val PLATAFORMA: String = "X-Normetra-Plataforma"

    /** A versão do app. */
    const val VERSAO: String = "X-Normetra-Versao"

    /** O dispositivo de onde o pedido veio. */
    const val DISPOSITIVO: String = "X-Normetra-Dispositivo"
}
