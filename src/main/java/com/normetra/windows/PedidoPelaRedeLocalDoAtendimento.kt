/*
 * Lets AtendimentoDosPedidos answer a print request that arrives over the local network, exposed
 * as a suspending function.
 */
package com.normetra.windows

import com.normetra.operador.impressao.AtendimentoDosPedidos
import com.normetra.operador.impressao.redelocal.PedidoPelaRedeLocal
import com.normetra.operador.impressao.redelocal.RespostaDaImpressaoNaRede

internal class PedidoPelaRedeLocalDoAtendimento(private val atendimento: AtendimentoDosPedidos) : suspend (PedidoPelaRedeLocal) -> RespostaDaImpressaoNaRede {
    /**
     * The reply is whatever pelaRedeLocal returns, passed back unchanged.
     */
    override suspend fun invoke(pedido: PedidoPelaRedeLocal): RespostaDaImpressaoNaRede = atendimento.pelaRedeLocal(pedido)
}
