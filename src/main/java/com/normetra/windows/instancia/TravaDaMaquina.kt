package com.normetra.windows.instancia

/**
 * Trava de instância única da máquina. Cada sistema tem a sua.
 */
interface TravaDaMaquina {
    /**
     * The shown implementations report a failed check as INDISPONIVEL rather than throwing.
     */
    fun pedir(): RespostaDaTrava
}
