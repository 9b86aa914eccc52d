package com.normetra.operador.saida

import com.normetra.dados.SolicitacaoDeRetirada

import kotlinx.coroutines.flow.Flow

/**
 * A retirada depois do pagamento: `permitida` diz se ela pode ser oferecida; `solicitar` pede a
 * retirada para uma estadia e devolve a [SolicitacaoDeRetirada].
 */
class RetiradaAposOPagamento(
    val permitida: Flow<Boolean>,
    val solicitar: suspend (String) -> SolicitacaoDeRetirada,
)
