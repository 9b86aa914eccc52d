package com.normetra.operador.caixa

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

private const val ABERTO = "aberto"
private const val FECHADO = "fechado"
private const val NAO = 0
private const val SIM = 1
private const val VERDADEIRO = 1L
/**
 * Also passed as dispositivoAtual below, so only the caixa built from this device carries the
 * current device's origin.
 */
private const val ESTE_APARELHO = "este"
private const val OUTRO_APARELHO = "outro"

/**
 * Converte os dados locais do aparelho no formato usado pela decisão pura do caixa.
 */
fun comoAntes(
    doAparelho: Flow<CaixaDoAparelho?>,
    emOutroAparelho: Flow<CaixaEmOutroAparelho?>,
): (String) -> Flow<CaixaDaOperacao> = { usuarioId ->
    combine(doAparelho, emOutroAparelho) { aqui, outro ->
        val caixas =
            listOfNotNull(
                aqui?.let { caixa ->
                    CaixaAberto(
                        id = caixa.id,
                        origem = ESTE_APARELHO,
                        operadorId = caixa.operadorId,
                        reimpressao = false,
                        treinamento = caixa.treinamento,
                        abertoEm = caixa.abertoEm,
                        valorAbertura = caixa.valorAbertura,
                    )
                },
                outro?.let { caixa ->
                    CaixaAberto(
                        id = caixa.id,
                        origem = OUTRO_APARELHO,
                        operadorId = usuarioId,
                        reimpressao = false,
                        treinamento = false,
                        abertoEm = caixa.abertoEm,
                    )
                },
            )
        // Mode is always OPERADOR here. The other device's caixa is given the asking user as
        // operator, no training and no opening value. This device's caixa is listed first, so its
        // training flag wins when both exist.
        CaixaDaOperacao(
            modo = ModoDoCaixa.OPERADOR,
            // O treinamento segue o primeiro caixa aberto encontrado.
            caixa = QueCaixaUsar.decidir(
                modo = ModoDoCaixa.OPERADOR,
                usuarioId = usuarioId,
                dispositivoAtual = ESTE_APARELHO,
                treinamento = caixas.firstOrNull()?.treinamento ?: false,
                caixasAbertos = caixas,
            ),
        )
    }
}
