package com.normetra.operador.caixa

/**
 * Um lançamento do caixa.
 */
data class MovimentoDoCaixa(
    val id: String,
    val tipo: String,
    val valor: Long,
    val motivo: String,
    val ocorridoEm: String
) {
    /** Só os tipos com rótulo conhecido têm comprovante. */
    val temComprovante: Boolean get() = tipo in ROTULOS

    /** Tipos sem rótulo conhecido aparecem como "Ajuste". */
    val rotulo: String get() = ROTULOS[tipo] ?: "Ajuste"
}
