package com.normetra.dados

/**
 * out T lets ForaDasEscolhas, typed Nothing, stand for any ResultadoDoCadastro<T>.
 */
sealed interface ResultadoDoCadastro<out T> {
    data class Cadastrado<T>(val item: T) : ResultadoDoCadastro<T>

    /** As escolhas ficaram fora das aceitas. */
    data object ForaDasEscolhas : ResultadoDoCadastro<Nothing>
}
