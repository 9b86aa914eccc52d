package com.normetra.dominio

/** As cores da rede para um tema só; nula é a cor que faltou ou não pôde ser lida. */
data class CoresDoTema(
    val primaria: CorDaRede?,
    val secundaria: CorDaRede?,
) {
    /** Se há ao menos uma das duas cores. */
    val temCor: Boolean get() = primaria != null || secundaria != null

    /**
     * Its temCor is false. CoresDaRede.SEM_CORES uses it for both themes.
     */
    companion object {
        /** Sem primária nem secundária. */
        val SEM_CORES: CoresDoTema = CoresDoTema(primaria = null, secundaria = null)
    }
}
