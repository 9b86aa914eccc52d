package com.normetra.operador.documento

/**
 * Os recados da busca de um tipo de documento: sem internet, página ilegível e, por
 * código de erro do servidor, os de recusa. O código fora deste mapa cai em
 * `MensagensDaEntrada.doErro`.
 */
internal class TextosDaBusca(
    val semInternet: String,
    val ilegivel: String,
    val erros: Map<String, String>,
)
