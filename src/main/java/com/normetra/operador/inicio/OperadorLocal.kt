/*
 * Operator's optional name and email, source of greeting name and initials.
 */
package com.normetra.operador.inicio

data class OperadorLocal(val nome: String?, val email: String?)
