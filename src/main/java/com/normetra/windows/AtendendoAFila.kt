package com.normetra.windows

import com.normetra.operador.impressao.AtendimentoDosPedidos

import kotlinx.coroutines.CoroutineScope

/** Atende a fila de pedidos da impressora marcada como padrão no Windows. */
internal class AtendendoAFila(
    private val atendimento: AtendimentoDosPedidos,
    private val operador: MontagemDoOperador,
) : suspend (CoroutineScope) -> Unit {
    /**
     * marcado is read on each call, so a newly marked printer applies from the next call.
     */
    override suspend fun invoke(scope: CoroutineScope) = atendimento.atenderAFila(operador.windowsPadrao.marcado)
}
