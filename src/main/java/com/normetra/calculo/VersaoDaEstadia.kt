package com.normetra.calculo

import kotlin.time.Instant

/**
 * Only breaks ties after the effective start. Negating daUnidade puts true first, since false
 * sorts first. Ending on id makes the pick independent of list order.
 */
private val ordemDaEscolha =
    compareByDescending<VersaoCandidata> { it.prioridade }
        .thenBy { !it.daUnidade } // a da unidade antes da genérica
        .thenBy { it.id }

/**
 * Escolhe a versão da tabela pelo momento da entrada.
 *
 * Versões com `fim <= entrada` ficam de fora. Entre as restantes, vence a que já vigora
 * na entrada (ou, na falta dela, a que começa mais cedo depois); no empate, prioridade
 * maior, a da unidade antes da genérica e, por fim, o id.
 *
 * `posteriorAEntrada` indica que a versão escolhida começou depois da entrada.
 * Retorna null quando nenhuma versão serve.
 */
fun versaoDaEstadia(
    entrada: Instant,
    candidatas: List<VersaoCandidata>,
): VersaoEscolhida? =
    candidatas
        .filter { it.vigenciaFim == null || it.vigenciaFim > entrada }
        .minWithOrNull(
            compareBy<VersaoCandidata> { maxOf(it.vigenciaInicio, entrada) } // início efetivo a partir da entrada
                .then(ordemDaEscolha),
        )?.let { VersaoEscolhida(versaoId = it.id, posteriorAEntrada = it.vigenciaInicio > entrada) }
