/*
 * Immutable state whose defaults start with carregando true, podeCorrigir and gravando false, an
 * empty motivo, a new TecladoDePlaca and every nullable field null.
 */
package com.normetra.operador.estadia

import com.normetra.dominio.TecladoDePlaca

/**
 * Being a data class, copy can replace single fields and keeps the rest.
 */
data class EstadoDaCorrecao(
    val carregando: Boolean = true,
    val estadia: EstadiaParaMudar? = null,
    val entrada: String? = null,
    val podeCorrigir: Boolean = false,
    val aviso: String? = null,
    val teclado: TecladoDePlaca = TecladoDePlaca(),
    val motivo: String = "",
    val confirmacao: String? = null,
    val gravando: Boolean = false,
    val erro: String? = null,
    val concluida: String? = null,
)
