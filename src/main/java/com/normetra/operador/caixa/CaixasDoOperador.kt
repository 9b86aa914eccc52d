package com.normetra.operador.caixa

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Compõe os fatos locais úteis ao operador e devolve a decisão de uso por usuário.
 */
class CaixasDoOperador(
    val doAparelho: Flow<CaixaDoAparelho?>,
    val emOutroAparelho: Flow<CaixaEmOutroAparelho?>,
    private val daOperacao: (String) -> Flow<CaixaDaOperacao>,
) {
    /**
     * Builds the decision from the same two flows with comoAntes, so operacao and
     * doOperadorNoAparelho read the same sources.
     */
    constructor(
        doAparelho: Flow<CaixaDoAparelho?>,
        emOutroAparelho: Flow<CaixaEmOutroAparelho?>,
    ) : this(
        doAparelho = doAparelho,
        emOutroAparelho = emOutroAparelho,
        daOperacao = comoAntes(doAparelho, emOutroAparelho),
    )

    fun operacao(usuarioId: String): Flow<CaixaDaOperacao> = daOperacao(usuarioId)

    /**
     * Id do caixa deste aparelho, quando ele pertence ao operador informado.
     */
    fun doOperadorNoAparelho(usuarioId: String): Flow<String?> =
        doAparelho.map { aqui ->
            aqui?.takeIf { it.operadorId == usuarioId }?.id
        }

    /** Comprovante acompanha o uso real; fora do modo operador, pode usar o caixa compartilhado. */
    fun doComprovante(usuarioId: String): Flow<String?> =
        combine(operacao(usuarioId), doOperadorNoAparelho(usuarioId)) { operacao, doOperador ->
            when (operacao.modo) {
                // Ignores the decided caixa: only this device's caixa owned by the user counts, so
                // another device's caixa never reaches the receipt.
                ModoDoCaixa.OPERADOR -> doOperador
                ModoDoCaixa.UNIDADE -> operacao.caixa?.id
                ModoDoCaixa.SEM_CAIXA -> null
            }
        }

}
