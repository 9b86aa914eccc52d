package com.normetra.operador.sessao

/** A chave em que o slug da rede é guardado. */
private const val CHAVE_SLUG = "rede_slug"
