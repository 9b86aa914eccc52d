package com.normetra.operador.caixa

import com.normetra.dados.Timestamptz
import kotlin.time.Instant

/**
 * Um caixa aberto da unidade.
 */
data class CaixaAberto(
    /** Id do caixa aberto. */
    val id: String,
    /** Id do aparelho que abriu o caixa. */
    val dispositivoId: String,
    /** Id de quem abriu. */
    val operadorId: String,
    val daUnidade: Boolean,
    /** Caixa de treinamento. */
    val treinamento: Boolean,
    /** Texto de data e hora de quando o caixa foi aberto. */
    val abertoEm: String,
    /** O valor da abertura. */
    val valorAbertura: Long = 0,
    /** O nome de quem abriu, quando conhecido. */
    val operadorNome: String? = null,
) {
    /** O instante de abertura; `DISTANT_PAST` quando [abertoEm] não pode ser lido. */
    internal val instante: Instant get() = Timestamptz.ler(abertoEm) ?: Instant.DISTANT_PAST
}
