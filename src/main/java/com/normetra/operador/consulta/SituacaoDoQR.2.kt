package com.normetra.operador.consulta

private const val SEM_NUMERO = "criado pelo QR"

/**
 * Shown to the operator with two ways out: sync and rescan, or use the registering device.
 */
const val ENTRADA_AINDA_NAO_CHEGOU: String =
    "Esta entrada ainda não chegou neste aparelho. Sincronize e leia de novo, ou dê a saída " +
        "pelo aparelho que registrou a entrada."

private const val MESMO_CARRO: String = "mesmo carro registrado duas vezes"

private const val SQL_DA_SITUACAO =
    "SELECT status, numero_ticket, saida_em FROM estadias WHERE id = ?"
