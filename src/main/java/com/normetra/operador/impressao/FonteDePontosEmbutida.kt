package com.normetra.operador.impressao

/** O recurso da fonte de pontos que vai junto do app. */
const val RECURSO_DA_FONTE_DE_PONTOS = "/com/normetra/operador/impressao/fonte-de-pontos.json"

/**
 * Read and parsed only on first use; if the resource is missing, that call fails.
 */
private val FONTE_EMBUTIDA: FonteDePontos by lazy {
    val recurso = FonteDePontos::class.java.getResource(RECURSO_DA_FONTE_DE_PONTOS)
    FonteDePontos.deJson(String(recurso.readBytes(), Charsets.UTF_8))
}

fun fonteDePontosEmbutida(): FonteDePontos = FONTE_EMBUTIDA
