package com.normetra.windows.instancia

/**
 * Meio de chegar à janela da instância que já está aberta.
 */
interface JanelaAberta {
    /**
     * Traz a janela aberta para a frente; devolve `false` se não conseguir.
     */
    fun trazerParaFrente(): Boolean
}
