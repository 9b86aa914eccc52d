package com.normetra.operador.aparelho

import com.normetra.operador.sincronizacao.Unidade

/** Estado do registro do aparelho. */
data class EstadoDoAparelho(
    val unidades: List<Unidade> = emptyList(),
    val unidadeSelecionada: String? = null,
    val nome: String,
    val registrando: Boolean = false,
    val erro: String? = null,
) {
    /** Permite atualizar quando não há registro em andamento. */
    val permiteAtualizar: Boolean get() = !registrando
}
