package com.normetra.operador.impressao

/**
 * O computador com impressora a usar: o guardado neste aparelho, se ainda estiver na lista,
 * ou na falta dele o primeiro da lista.
 */
data class EscolhaDoWindows(
    val computador: ComputadorComImpressora,
    /** Verdadeiro quando o guardado neste aparelho existe na lista; falso quando e o primeiro da lista. */
    val pelaPessoa: Boolean,
) {
    companion object {
        fun de(computadores: List<ComputadorComImpressora>, guardado: WindowsEscolhido?): EscolhaDoWindows? {
            // With repeated ids the first match wins. A saved computer no longer listed falls back
            // to the first entry.
            val pessoal = computadores.firstOrNull { it.id == guardado?.id }
            if (pessoal != null) return EscolhaDoWindows(computador = pessoal, pelaPessoa = true)
            val almofada = computadores.firstOrNull()
            // An empty list yields null.
            return almofada?.let { EscolhaDoWindows(computador = it, pelaPessoa = false) }
        }
    }
}
