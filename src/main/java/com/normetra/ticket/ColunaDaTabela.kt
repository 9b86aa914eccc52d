package com.normetra.ticket

/** Uma coluna da [BlocoDoTicket.Tabela]: o título, o alinhamento e se sai em negrito. */
data class ColunaDaTabela(
    val titulo: String,
    val alinhar: AlinhamentoDaColuna = AlinhamentoDaColuna.ESQUERDA,
    val negrito: Boolean = false,
)
