package com.normetra.operador.armazenamento

import com.normetra.operador.vistoria.LiberacaoGuardada

/**
 * Onde a vistoria guarda as fotos e a liberação.
 */
interface GuardaDeFotos {
    /** Grava o [jpeg] sob [chave]. */
    fun guardar(chave: String, jpeg: ByteArray)

    /** Reescreve a liberação guardada. */
    fun atualizarLiberacao(liberacao: LiberacaoGuardada)
}
