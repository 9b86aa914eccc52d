/*
 * Maps a cash register identifier to the Flow of movement lists from MovimentosLocais.doCaixa, as
 * a plain, non-suspending function.
 */
package com.normetra.windows

import com.normetra.operador.caixa.MovimentoDoCaixa
import com.normetra.operador.caixa.MovimentosLocais

import kotlinx.coroutines.flow.Flow

private class MovimentosDoCaixa(private val origem: MovimentosLocais) :
    (String) -> Flow<List<MovimentoDoCaixa>> {

    /**
     * The flow is returned as is; nothing is collected here.
     */
    override fun invoke(caixa: String): Flow<List<MovimentoDoCaixa>> = origem.doCaixa(caixa)
}
