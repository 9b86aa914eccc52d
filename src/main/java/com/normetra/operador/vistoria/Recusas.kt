package com.normetra.operador.vistoria

import com.normetra.operador.sessao.MensagensDaEntrada
import com.normetra.sync.RespostaDaApi

/**
 * Traduz o código de erro de uma resposta da api em [FalhaNoEnvio]: o motivo
 * da falha e a mensagem para o operador.
 */
internal class Recusas(
    private val aguardandoRegistro: String,
    private val definitivas: Set<String>,
    private val dadosRecusados: Set<String>,
    private val oQueFoiRecusado: String,
    private val mensagens: Map<String, String>,
) {

    fun de(resposta: RespostaDaApi): FalhaNoEnvio {
        val erro = resposta.erro
        val motivo = when {
            // This is checked first, so this code counts as ENTRADA_NAO_SUBIU even if it is also
            // listed in definitivas. Any unlisted code is TEMPORARIA.
            erro == aguardandoRegistro -> MotivoDaFalha.ENTRADA_NAO_SUBIU
            erro in definitivas -> MotivoDaFalha.DEFINITIVA
            else -> MotivoDaFalha.TEMPORARIA
        }
        // Dado recusado leva uma mensagem genérica com o código; os demais usam
        // o texto próprio do código ou o catálogo de mensagens da entrada.
        val mensagem = when {
            // This takes precedence over any text in mensagens for the same code.
            erro in dadosRecusados -> "O servidor recusou $oQueFoiRecusado ($erro)."
            else -> mensagens[erro] ?: MensagensDaEntrada.doErro(erro)
        }
        return FalhaNoEnvio(mensagem, motivo)
    }
}
