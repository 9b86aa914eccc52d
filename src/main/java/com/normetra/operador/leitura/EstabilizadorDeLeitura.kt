package com.normetra.operador.leitura

import kotlin.collections.ArrayDeque
import kotlin.math.roundToInt
import kotlin.time.ComparableTimeMark
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

private const val CEM_POR_CENTO = 100

/**
 * Decide quando as leituras de quadros seguidos viram uma leitura confirmada:
 * uma placa precisa aparecer em [QUADROS_PARA_CONFIRMAR] quadros dentro de [JANELA].
 *
 * [analisar] recebe as linhas reconhecidas de cada quadro e devolve a placa
 * confirmada ou null.
 */
class EstabilizadorDeLeitura(
    private val relogio: TimeSource.WithComparableMarks,
) {
    private class QuadroAnalisado(
        val momento: ComparableTimeMark,
        val candidatos: Map<PlacaReconhecida, LeituraDaLinha>,
    )

    /** Mantido em ordem de chegada, do mais antigo para o mais novo. */
    private val recentes = ArrayDeque<QuadroAnalisado>()

    fun analisar(linhas: List<LinhaReconhecida>): LeituraConfirmada? {
        val agora = relogio.markNow()
        recentes.addLast(QuadroAnalisado(agora, CandidatosDePlaca.doQuadro(linhas)))
        /**
         * The current frame has age zero, so this loop never empties the deque and first() cannot
         * throw.
         */
        while ((agora - recentes.first().momento) > JANELA) recentes.removeFirst()

        // Só as placas do quadro atual são testadas; a primeira confirmada vence.
        for (placa in recentes.last().candidatos.keys) {
            confirmada(placa)?.let { return it }
        }
        return null
    }

    /** Zera a janela. */
    fun reiniciar() = recentes.clear()

    private fun confirmada(placa: PlacaReconhecida): LeituraConfirmada? {
        // [recentes] inclui o quadro atual, então o resultado nunca é vazio.
        val leituras = recentes.mapNotNull { it.candidatos[placa] }
        // The frames need not be consecutive; any three frames in the window count.
        if (leituras.size < QUADROS_PARA_CONFIRMAR) return null
        // Confidences run from 0 to 1; for 0.80, 0.90 and 0.95 the mean 0.883 becomes 88.
        val pct = (leituras.map { it.confianca }.average() * CEM_POR_CENTO).roundToInt()
        // The box comes from the newest reading, since the window runs from oldest to newest.
        return LeituraConfirmada(placa, leituras.size, pct, leituras.last().caixa)
    }

    companion object {
        const val QUADROS_PARA_CONFIRMAR = 3

        // Por quanto tempo um quadro analisado conta para a confirmação.
        val JANELA = 1500.toDuration(DurationUnit.MILLISECONDS)
    }
}
