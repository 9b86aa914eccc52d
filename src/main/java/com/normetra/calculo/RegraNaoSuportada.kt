package com.normetra.calculo

/**
 * Uma regra cadastrada tem uma mecânica que o motor atual ainda não implementa.
 */
class RegraNaoSuportada(regra: String) :
    IllegalArgumentException("regra ainda não suportada pelo motor: $regra")
