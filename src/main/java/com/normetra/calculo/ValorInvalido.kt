package com.normetra.calculo

// Texto numérico fora do formato esperado: erro explícito, nunca corrigido em silêncio.
class ValorInvalido(texto: String) : IllegalArgumentException("valor fora do formato: $texto")
