package com.normetra.operador.mensalista

/**
 * O contrato reconhecido pela placa e os avisos a mostrar ao operador.
 *
 * @property contrato `null` quando o contrato está suspenso e o carro entra como avulso.
 * @property avisos o que o operador precisa conferir antes de liberar a entrada, um texto por
 * problema.
 */
data class EntradaDoMensalista(
    val contrato: ContratoNaEntrada?,
    val avisos: List<String>,
    val vagaFixaId: String? = null,
)
