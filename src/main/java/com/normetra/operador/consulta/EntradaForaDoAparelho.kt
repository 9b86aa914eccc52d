package com.normetra.operador.consulta

/**
 * Uma entrada de estadia feita fora deste aparelho, com o código do aparelho e o aviso a
 * mostrar ao operador.
 */
public data class EntradaForaDoAparelho(
    public val estadiaId: String,
    public val entrada: String,
    public val aparelhoCodigo: String,
    public val aviso: String,
)
