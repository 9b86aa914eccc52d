package com.normetra.operador.fila

/**
 * Se o operador pode liberar a saida sem ticket.
 */
enum class SituacaoDaLiberacao(val aviso: String?) {
    /**
     * A null aviso shows no warning; only the blocking states carry text.
     */
    VERIFICANDO(null),
    LIBERADA(null),
    SOMENTE_LEITURA("Rede em modo somente leitura. A liberação sem ticket está bloqueada."),
    SEM_PERMISSAO("Seu papel nesta unidade não permite liberar o carro sem ticket."),

    /** A estadia nao tem placa: nao da para conferir o CRLV. */
    SEM_PLACA("A estadia não tem placa: não dá para conferir o CRLV."),
}
