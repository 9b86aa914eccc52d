/*
 * Holds the texts for one kind of record: its name, accepted message, per-MotivoDaRejeicao reasons
 * and warnings, and an optional sentence builder.
 */
package com.normetra.operador.sincronizacao

import com.normetra.sync.MotivoDaRejeicao

/**
 * Only nome and aceito lack defaults.
 */
internal class Registro(
    val nome: String,
    val aceito: String,
    val antesDaPlaca: String = "da placa",
    val motivos: Map<MotivoDaRejeicao, String> = emptyMap(),
    val avisos: Map<MotivoDaRejeicao, String> = emptyMap(),
    val frase: ((tipo: String, partes: Map<String, String?>) -> String)? = null,
    val conferirOCaixa: Boolean = false,
    val conferirOCaixaEm: Set<MotivoDaRejeicao> = emptySet(),
)
