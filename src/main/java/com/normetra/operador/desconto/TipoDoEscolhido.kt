package com.normetra.operador.desconto

/** Que tipo de vínculo foi escolhido. */
enum class TipoDoEscolhido(val valor: String) {
    /**
     * Each valor is the lowercase form of its constant name.
     */
    CONVENIO("convenio"),
    VOUCHER("voucher"),
}
