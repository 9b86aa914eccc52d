/*
 * Turns the outcomes of queue operations (order changes, turn changes, withdrawal requests) into
 * the text the operator sees; a null result means success with nothing to show.
 */
package com.normetra.operador.fila

import com.normetra.dados.MudancaDaVez
import com.normetra.dados.MudancaDoPedido
import com.normetra.dados.SolicitacaoDeRetirada

/**
 * As mensagens do aparelho para cada não — escritas uma vez, quem mostra é a tela.
 */
object MensagensDaFila {
    /**
     * Only FEITA yields null; because this `when` is an exhaustive expression over the enum, a new
     * outcome won't compile until it gets a message here.
     */
    fun da(mudanca: MudancaDoPedido): String? =
        when (mudanca) {
            MudancaDoPedido.FEITA -> null
            MudancaDoPedido.VERSAO_DIFERENTE -> "Outro operador aceitou primeiro."
            MudancaDoPedido.TRANSICAO_INVALIDA -> "O pedido já mudou de etapa. Confira a fila."
            MudancaDoPedido.PEDIDO_DESCONHECIDO -> "O pedido não está mais na fila."
        }

    fun da(mudanca: MudancaDaVez): String? =
        when (mudanca) {
            MudancaDaVez.FEITA -> null
            MudancaDaVez.FORA_DA_VEZ -> "Você não está na vez. Toque em Ficar disponível."
        }

    /**
     * Unlike the other two overloads, this one never returns null: a successful request also shows
     * a confirmation.
     */
    fun da(solicitacao: SolicitacaoDeRetirada): String =
        when (solicitacao) {
            is SolicitacaoDeRetirada.Solicitado -> "Retirada pedida. O pedido está na fila."
            SolicitacaoDeRetirada.PedidoEmAberto ->
                "Este veículo já tem um pedido de retirada em andamento."
            SolicitacaoDeRetirada.EstadiaForaDoPatio -> "Este veículo não está mais no pátio."
        }

    /**
     * Same text the release screen shows when recording throws PowerSyncException.
     */
    const val ERRO_AO_GRAVAR: String = "Não foi possível gravar no aparelho. Tente de novo."
}
