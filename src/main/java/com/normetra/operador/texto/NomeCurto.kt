package com.normetra.operador.texto

import kotlin.text.Regex

private val ESPACOS = Regex("\\s+")

/**
 * A null or blank name gives an empty list. Runs of whitespace count as one separator.
 */
fun palavrasDoNome(nome: String?): List<String> =
    (nome ?: "").trim().split(ESPACOS).filter { it.isNotEmpty() }

/** O primeiro nome do usuário — ou, sem nome cadastrado, o que vem antes do @ do e-mail. */
fun nomeCurto(nome: String?, email: String?): String? =
    palavrasDoNome(nome).firstOrNull()
        ?: email?.substringBefore('@')
