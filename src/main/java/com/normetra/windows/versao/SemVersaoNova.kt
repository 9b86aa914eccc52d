package com.normetra.windows.versao

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Canal que nao vigia versao nenhuma.
 *
 * O estado fica sempre desligado, abrir nunca abre nada e as demais
 * operacoes nao fazem nada.
 */
object SemVersaoNova : CanalDeVersoes {
    /**
     * Nothing here ever sets this flow, so collectors only ever see Desligada.
     */
    override val estado: StateFlow<EstadoDaVersaoNova> =
        MutableStateFlow<EstadoDaVersaoNova>(EstadoDaVersaoNova.Desligada)

    override suspend fun procurar() {
        // nada a fazer
    }

    override suspend fun vigiar() {
        // nada a fazer
    }

    override fun trocarAgora() {
        // nada a fazer
    }

    /**
     * False tells the caller that no new version was opened.
     */
    override fun abrir(): Boolean = false

    override fun confirmarQueAbriu() {
        // nada a confirmar
    }
}
