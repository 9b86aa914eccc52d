/*
 * Maps a glyph's rows of '1' characters to absolute black dot coordinates.
 */
package com.normetra.operador.impressao

class GlifoDePontos(val avanco: Int, val x: Int, val y: Int, val linhas: List<String>) {

    /**
     * Row l, column c becomes (x+c, y+l); origin (2,3), row "01" yields (3,3).
     */
    fun pontosPretos(): List<Pair<Int, Int>> =
        linhas.indices.flatMap { l ->
            linhas[l].indices.filter { c -> linhas[l][c] == '1' }.map { c -> (x + c) to (y + l) }
        }
}
