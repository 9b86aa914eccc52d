package com.normetra.ticket

/**
 * Para que lado o texto de uma coluna da [BlocoDoTicket.Tabela] encosta.
 *
 * nome is the lowercase text saved in the document; renaming an entry doesn't change it.
 */
enum class AlinhamentoDaColuna(val nome: String) {
    ESQUERDA("esquerda"),
    DIREITA("direita"), ;
}
