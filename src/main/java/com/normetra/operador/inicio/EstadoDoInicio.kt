/*
 * Holds the home screen's values as display strings, with noPatio, livres and mapa defaulting to a
 * dash, alongside cash-drawer state and a queue summary.
 */
package com.normetra.operador.inicio

import com.normetra.operador.caixa.ModoDoCaixa
import com.normetra.operador.fila.ResumoDaFila

data class EstadoDoInicio(
    val saudacao: String,
    val nome: String?,
    val iniciais: String,
    val unidade: String,
    val data: String,
    val noPatio: String = "—",
    val livres: String = "—",
    val mapa: String = "—",
    /** true enquanto o caixa do dia está aberto. */
    val caixaAberto: Boolean = false,
    val modoDoCaixa: ModoDoCaixa = ModoDoCaixa.OPERADOR,
    val fila: ResumoDaFila = ResumoDaFila.VAZIA,
) {
    /**
     * True for every mode except SEM_CAIXA, including the default OPERADOR.
     */
    val temCaixa: Boolean get() = modoDoCaixa != ModoDoCaixa.SEM_CAIXA
}
