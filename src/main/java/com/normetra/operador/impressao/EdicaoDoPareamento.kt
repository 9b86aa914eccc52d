package com.normetra.operador.impressao

/** O estado da tela de pareamento. */
internal data class EdicaoDoPareamento(
    /** O Windows já pareado, se houver. */
    val pareado: WindowsNaTela?,

    val endereco: String = "",
    val codigo: String = "",

    val pareando: Boolean = false,
    val erro: String? = null,

    val mensagem: String? = null,
)
