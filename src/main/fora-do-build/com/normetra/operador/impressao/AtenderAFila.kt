package com.normetra.operador.impressao

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.transformLatest

/**
 * Carrega a lista da fila e a atende, até a coroutine parar. Cada novo padrão da unidade troca
 * a escuta dos pendentes.
 *
 * Uma falha da escuta passa por `recomecar`, que decide se a escuta recomeça.
 */
internal suspend fun atenderAFila(
    padraoDaUnidade: Flow<Boolean>,
    pedidos: AtendimentoDosPedidos,
) {
    // coroutineScope supplies the scope handed to daFila, so this function returns only after any
    // work started in that scope has ended.
    coroutineScope {
        // Each new padraoDaUnidade value cancels the previous pendentes listening before the next
        // one starts.
        padraoDaUnidade
            .transformLatest { simplificada ->
                emitAll(pedidos.pedidos.pendentesPara(pedidos.windowsId, simplificada))
            }
            .retryWhen { causa, _ -> pedidos.recomecar(causa) }
            .collect { pendentes ->
                pedidos.registro.registrar(EventoDaFila.Lida(pendentes.size))
                pendentes.forEach { pedidos.daFila(it, this) }
            }
    }
}
