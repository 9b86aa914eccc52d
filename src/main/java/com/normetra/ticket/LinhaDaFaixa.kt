package com.normetra.ticket

/** Uma linha da faixa: texto e estilo. */
data class LinhaDaFaixa(val texto: String, val estilo: EstiloDaFaixa)
