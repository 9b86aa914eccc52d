package com.normetra.operador.impressao.redelocal

/**
 * O que chegou numa chamada à API do aparelho: a chamada em si ([metodo] e [caminho]), os
 * [cabecalhos] ([cabecalho] acha um pelo nome, sem diferenciar maiúsculas de minúsculas) e o [corpo].
 */
class RequisicaoDaRedeLocal(
    val metodo: String,
    val caminho: String,
    val cabecalhos: Map<String, String>,
    val corpo: String,
) {
    /** Um cabeçalho pelo nome, ignorando maiúsculas e minúsculas. */
    fun cabecalho(nome: String): String? = cabecalhos[nome.lowercase()]
}
