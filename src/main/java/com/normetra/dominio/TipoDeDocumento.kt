package com.normetra.dominio

/**
 * O tipo de documento do condutor.
 */
enum class TipoDeDocumento(
    /** O nome mostrado ao escolher o tipo. */
    val rotulo: String,
) {
    /**
     * rotulo is the text shown, here equal to the constant name.
     */
    CPF(rotulo = "CPF"),
    CNPJ(rotulo = "CNPJ");
}
