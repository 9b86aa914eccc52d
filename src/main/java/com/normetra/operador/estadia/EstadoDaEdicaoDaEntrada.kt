package com.normetra.operador.estadia

import com.normetra.operador.texto.quantidade

/**
 * Starts loading and not editable, so restantes stays null until an entry is set and podeEditar
 * becomes true.
 */
data class EstadoDaEdicaoDaEntrada(
    val carregando: Boolean = true,
    val entrada: EntradaParaEditar? = null,
    val podeEditar: Boolean = false,
    val aviso: String? = null,
    val gravando: Boolean = false,
    val erro: String? = null,
    val concluida: String? = null,
) {
    /** Texto com as edições restantes; nulo sem entrada ou quando não se pode editar. */
    val restantes: String? get() = entrada?.takeIf { podeEditar }?.let {
        "Restam ${quantidade(it.restantes, "edição", "edições")} nesta entrada."
    }
}
