/*
 * Pairs an integer group with a text; private, so visible only within this file.
 */
package com.normetra.dominio

private class Classe(
    val grupo: Int,
    val texto: String,
)
