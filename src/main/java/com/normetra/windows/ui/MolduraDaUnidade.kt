package com.normetra.windows.ui

import com.normetra.operador.navegacao.NavegacaoDoOperador
import com.normetra.operador.sincronizacao.Atualizacao
import com.normetra.operador.vistoria.ResumoDasVistorias
import com.normetra.sync.IndicadorDeConexao
import kotlinx.coroutines.flow.Flow

/**
 * O que a moldura da unidade usa.
 */
interface MolduraDaUnidade {

    /**
     * This is exposed directly rather than as a Flow, unlike the queue badge and summary.
     */
    val conexao: IndicadorDeConexao

    val navegacao: NavegacaoDoOperador

    /**
     * AtualizarDaUnidade turns this into a no-argument callback that calls atualizar().
     */
    val atualizacao: Atualizacao

    /** O selo da fila de envio da unidade. */
    fun seloDaFila(unidadeId: String): Flow<String?>

    /** A faixa do modo treinamento. */
    val faixaDoTreinamento: Flow<String?>

    /** O resumo das vistorias. */
    val resumoDasVistorias: Flow<ResumoDasVistorias>

    /** Descarta o envio da chave dada. */
    fun descartarEnvio(chave: String)
}
