package com.normetra.operador.impressao.redelocal

/** O que aconteceu na tentativa de parear. */
sealed interface ResultadoDoPareamento {
    /** O pareamento deu certo com este Windows. */
    data class Pareado(val windows: WindowsPareado) : ResultadoDoPareamento

    /** Não havia código de pareamento aberto. */
    data object SemCodigoAberto : ResultadoDoPareamento

    /** O código informado não confere. */
    data object CodigoErrado : ResultadoDoPareamento

    /** A impressora não respondeu. */
    data object SemResposta : ResultadoDoPareamento
}
