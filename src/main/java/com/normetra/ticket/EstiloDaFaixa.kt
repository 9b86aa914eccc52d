/*
 * Lists five EstiloDaFaixa values, each with a lowercase nome.
 */
package com.normetra.ticket

enum class EstiloDaFaixa(val nome: String) {
    TITULO("titulo"),
    ENDERECO("endereco"),
    PLACA("placa"),
    LINHA("linha"),
    TOTAL("total"), ;
}
