package com.normetra.windows.ui

import com.normetra.operador.caixa.ModoDoCaixa
import com.normetra.operador.inicio.EstadoDoInicio

/**
 * A ação de caixa que a tela inicial oferece — um número e um atalho, decididos a partir do estado do caixa. Numa
 * unidade sem caixa, a ação some.
 */
internal object CaixaNoInicio {
    /**
     * O número da ação: o caixa aberto ou o fechado. Devolve o rótulo e o valor. `null` numa unidade sem caixa.
     */
    fun numero(estado: EstadoDoInicio): Pair<String, String>? {
        val situacao = if (estado.caixaAberto) "Aberto" else "Fechado"
        // This when has no else branch, so adding a new ModoDoCaixa fails to compile until it is
        // handled here and in atalho.
        return when (estado.modoDoCaixa) {
            ModoDoCaixa.OPERADOR -> "Caixa" to situacao
            ModoDoCaixa.UNIDADE -> "Caixa da unidade" to situacao
            ModoDoCaixa.SEM_CAIXA -> null
        }
    }

    /**
     * O rótulo do atalho de teclado (F9) para o caixa. `null` numa unidade sem caixa.
     */
    fun atalho(estado: EstadoDoInicio): String? =
        when (estado.modoDoCaixa) {
            // When the caixa is open, the label offers to view it. When it is closed, the label
            // offers to open it.
            ModoDoCaixa.OPERADOR -> if (estado.caixaAberto) "Ver caixa (F9)" else "Abrir caixa (F9)"
            ModoDoCaixa.UNIDADE -> if (estado.caixaAberto) "Ver caixa da unidade (F9)" else "Abrir caixa da unidade (F9)"
            ModoDoCaixa.SEM_CAIXA -> null
        }
}
