package com.normetra.dados

private const val FALSO = 0
private const val VERDADEIRO = 1
private const val ORIGEM_ESTADIA = "estadia"
private const val RESERVA_UTILIZADA = "utilizada"

/**
 * JSON array with a single entry line whose value is the string "0.00".
 */
internal const val DETALHAMENTO_DA_ENTRADA = """[{"linha":"contrato","valor":"0.00","momento":"entrada"}]"""
