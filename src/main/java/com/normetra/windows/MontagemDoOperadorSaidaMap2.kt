package com.normetra.windows

import com.normetra.operador.navegacao.Tela

import kotlinx.coroutines.flow.FlowCollector

// Repassa o valor recebido, mas só como verdadeiro se o operador da sessão
// não for somente-leitura.
class MontagemDoOperadorSaidaMap2<T>(
    private val downstream: FlowCollector<Boolean>,
    private val tela: Tela.Saida,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A null or non-Boolean value throws here. When the value is false, && skips the read-only
        // check.
        downstream.emit((value as Boolean) && !tela.sessao.eu.somenteLeitura)
    }
}
