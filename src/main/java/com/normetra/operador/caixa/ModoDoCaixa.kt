package com.normetra.operador.caixa

/**
 * De quem é o caixa que o operador está usando.
 *
 * Valor desconhecido cai no operador.
 */
enum class ModoDoCaixa(val valor: String) {
    OPERADOR("operador"),
    UNIDADE("unidade"),
    SEM_CAIXA("sem_caixa");

    companion object {
        /**
         * Null or unmatched valor, including different letter case, yields OPERADOR and never
         * throws.
         */
        fun de(valor: String?): ModoDoCaixa =
            entries.firstOrNull { it.valor == valor } ?: OPERADOR
    }
}
