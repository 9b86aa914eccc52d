/*
 * Maps each operator destination to its label, optional function-key shortcut and the navigation
 * call that opens it. A key press resolves to a destination through doAtalho, and abrirEm then
 * opens it on the given NavegacaoDoOperador. da goes the other way, from the current operational
 * screen back to its destination.
 */
package com.normetra.windows.ui

import androidx.compose.ui.input.key.Key
import com.normetra.operador.navegacao.Aba
import com.normetra.operador.navegacao.NavegacaoDoOperador
import com.normetra.operador.navegacao.Tela

/**
 * Destinos do operador, cada um com a tecla de atalho que o abre, quando houver.
 */
enum class DestinoDoOperador(val rotulo: String, val atalho: Key?, val nomeDoAtalho: String?) {
    INICIO("Início", Key.F1, "F1"),
    ENTRADA("Entrada", Key.F2, "F2"),
    SAIDA("Saída", Key.F3, "F3"),
    PATIO("Pátio", Key.F4, "F4"),
    FILA("Fila", Key.F6, "F6"),
    CONSULTA("Consulta", Key.F7, "F7"),
    MAPA("Mapa", Key.F8, "F8"),
    CAIXA("Caixa", Key.F9, "F9"),
    /**
     * Entries with a null atalho can never be matched by doAtalho, so they are reachable only
     * through abrirEm or da.
     */
    IMPRESSOES("Impressões", null, null),
    HISTORICO_DE_SAIDAS("Histórico de saídas", null, null),
    ;

    /**
     * The when covers every entry with no else branch, so a new entry fails to compile until it
     * gets a branch here.
     */
    fun abrirEm(navegacao: NavegacaoDoOperador) = when (this) {
        INICIO -> navegacao.voltarAoInicio()
        ENTRADA -> navegacao.abrirNovaEntrada()
        SAIDA -> navegacao.abrirSaida()
        PATIO -> navegacao.abrirPatio()
        FILA -> navegacao.abrir(Aba.FILA)
        CONSULTA -> navegacao.abrir(Aba.CONSULTA)
        MAPA -> navegacao.abrirMapa(null)
        CAIXA -> navegacao.abrirCaixa()
        IMPRESSOES -> navegacao.abrirImpressoes()
        HISTORICO_DE_SAIDAS -> navegacao.abrirHistoricoDeSaidas()
    }

    companion object {
        /**
         * Each F key appears on at most one entry, so the first match is the only match; an
         * unmapped key returns null.
         */
        fun doAtalho(tecla: Key): DestinoDoOperador? = entries.firstOrNull { it.atalho == tecla }

        /**
         * Several screens can share one destination: both NovaEntrada and LeituraDePlaca give
         * ENTRADA.
         */
        fun da(tela: Tela.Operacional): DestinoDoOperador = when (tela) {
            is Tela.Inicio -> INICIO
            is Tela.NovaEntrada, is Tela.LeituraDePlaca -> ENTRADA
            is Tela.Saida -> SAIDA
            is Tela.Patio -> PATIO
            is Tela.Fila -> FILA
            is Tela.Consulta -> CONSULTA
            is Tela.Mapa -> MAPA
            is Tela.Caixa -> CAIXA
            is Tela.Impressoes -> IMPRESSOES
            is Tela.HistoricoDeSaidas -> HISTORICO_DE_SAIDAS
        }
    }
}
