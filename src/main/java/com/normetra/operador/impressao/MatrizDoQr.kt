package com.normetra.operador.impressao

/**
 * A matriz de módulos do QR de um conteúdo.
 */
interface MatrizDoQr {
    /** Os módulos do QR de [conteudo], linha a linha. */
    fun modulos(conteudo: String): List<List<Boolean>>
}
