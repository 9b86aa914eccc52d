/*
 * Exception for an incomplete price table; it extends IllegalArgumentException, so handlers for
 * that type also catch it, and its message is the fixed prefix plus the given reason.
 */
package com.normetra.calculo

class TabelaIncompleta(motivo: String) : IllegalArgumentException("tabela de preço incompleta: $motivo")
