package com.normetra.ticket

/**
 * Código digitado que, mesmo depois de corrigido, não bate com o [Formato] do campo.
 */
class CodigoInvalido(entrada: String) : IllegalArgumentException("código inválido: $entrada")
