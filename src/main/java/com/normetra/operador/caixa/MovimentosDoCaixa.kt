package com.normetra.operador.caixa

/** Rótulo de cada [TipoDeMovimento], indexado pelo valor gravado do tipo. */
internal val ROTULOS: Map<String, String> =
    TipoDeMovimento.entries.associate { it.valor to it.rotulo }

private const val AJUSTE = "Ajuste"
