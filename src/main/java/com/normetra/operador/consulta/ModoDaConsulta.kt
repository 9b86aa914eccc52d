package com.normetra.operador.consulta

/**
 * O modo da tela de consulta: como o operador pediu o histórico.
 */
enum class ModoDaConsulta { PLACA, TICKET }
