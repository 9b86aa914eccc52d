package com.normetra.calculo

/** O horário do plano do contrato é inválido. */
class PlanoInvalido(motivo: String, causa: Throwable? = null) :
    IllegalArgumentException("horário do plano do contrato inválido: $motivo", causa)
