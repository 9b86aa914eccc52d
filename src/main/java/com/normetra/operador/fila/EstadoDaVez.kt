package com.normetra.operador.fila

import com.normetra.dados.ModoDaVez
import com.normetra.dados.StatusDaVez

/**
 * O que a tela de controle de vez mostra, tudo num estado só.
 */
data class EstadoDaVez(
    val modo: ModoDaVez = ModoDaVez.LIVRE,

    /** `null` quando fora da vez. */
    val minha: StatusDaVez? = null,

    /** A posição na vez, mostrada quando disponível. */
    val posicao: Int? = null,

    val atendentes: List<AtendenteNaTela> = emptyList(),

    val acoes: List<AcaoDaVez> = emptyList(),

    val gravando: Boolean = false,
) {
    /** Uma frase que resume a situação na vez. */
    val texto: String
        get() = when (minha) {
            // Handled first so rotuloDaVez in the else branch only ever receives a non-null
            // status.
            null -> "Fora da vez"
            // Only DISPONIVEL shows the position; every other status uses rotuloDaVez.
            StatusDaVez.DISPONIVEL -> "Disponível · ${posicao}º da vez"
            else -> rotuloDaVez(minha)
        }

    /** O primeiro atendente disponível na lista. */
    val proximo: AtendenteNaTela? get() = atendentes.firstOrNull { it.status == StatusDaVez.DISPONIVEL }
}
