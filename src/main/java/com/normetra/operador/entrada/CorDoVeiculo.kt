package com.normetra.operador.entrada

/**
 * A cor do carro. Guarda os DOIS textos à parte: `valor` é o que vai pro servidor, `rotulo` é o que
 * aparece no menu.
 */
enum class CorDoVeiculo(val valor: String, val rotulo: String) {
    /**
     * `valor` goes to the server, and `rotulo` is display only. Relabel through `rotulo` and leave
     * `valor` untouched. `entries` follows this declaration order.
     */
    BRANCO("branco", "Branco"),
    PRETO("preto", "Preto"),
    PRATA("prata", "Prata"),
    CINZA("cinza", "Cinza"),
    VERMELHO("vermelho", "Vermelho"),
    AZUL("azul", "Azul"),
    VERDE("verde", "Verde"),
    MARROM("marrom", "Marrom"),
    BEGE("bege", "Bege"),
    AMARELO("amarelo", "Amarelo"),
}
