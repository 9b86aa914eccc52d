package com.normetra.operador.vistoria

/**
 * Guarda as fotos da liberação.
 */
interface FilaDasFotosDaLiberacao {
    /**
     * The liberation comes alone, with no separate map of JPEGs.
     */
    fun guardar(liberacao: LiberacaoGuardada)
}
