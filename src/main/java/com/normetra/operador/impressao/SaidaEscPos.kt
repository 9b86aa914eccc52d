/*
 * Accumulates printer bytes in call order: raw commands, text encoded by PaginaDeCodigo850, and
 * 0x0A line feeds.
 */
package com.normetra.operador.impressao

internal class SaidaEscPos {
    private val bytes = mutableListOf<Byte>()

    fun comando(vararg valores: Byte) { bytes.addAll(valores.toList()) }
    fun linha(texto: String) { texto(texto); quebra() }
    fun texto(texto: String) { comando(*PaginaDeCodigo850.codificar(texto)) }
    fun quebra() { comando(0x0A) }
    /**
     * Returns a copy; later calls keep appending to the same internal list.
     */
    fun bytes(): ByteArray = bytes.toByteArray()
}
