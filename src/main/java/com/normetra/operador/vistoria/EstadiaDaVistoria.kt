package com.normetra.operador.vistoria

import com.normetra.dados.AberturaDeEstadia

/** A vistoria de uma estadia. */
data class EstadiaDaVistoria(
    val estadiaId: String,
    val unidadeId: String,
    val aparelhoId: String,
    val placa: String?,
    val momento: MomentoDaVistoria = MomentoDaVistoria.ENTRADA,
    /** A ocorrência de um sinistro; nula enquanto não for dada. */
    val ocorrencia: String? = null,
) {
    /** A identidade da vistoria. */
    val chave: ChaveDaVistoria
        get() = ChaveDaVistoria(estadiaId, momento, ocorrencia)

    /**
     * Dá uma ocorrência ao sinistro que ainda não tem uma; os outros casos
     * saem inalterados.
     */
    internal fun comOcorrencia(nova: () -> String): EstadiaDaVistoria =
        if (momento == MomentoDaVistoria.SINISTRO && ocorrencia == null) copy(ocorrencia = nova()) else this

    companion object {
        /**
         * Builds the entry vistoria of an opened stay: momento stays ENTRADA and ocorrencia stays
         * null, so chave depends only on estadiaId. The ids are turned into text with toString.
         */
        fun da(entrada: AberturaDeEstadia): EstadiaDaVistoria =
            EstadiaDaVistoria(
                entrada.estadiaId.toString(),
                entrada.unidadeId,
                entrada.aparelhoId.toString(),
                entrada.placa,
            )
    }
}
