@file:JvmName("AmbienteDaPastaKt")

package com.normetra.windows.perfil

/** O ambiente em produção, e as formas que um nome de ambiente legítimo pode ter. */
internal const val PROJETO_DA_PRODUCAO = "normetra"
internal const val PREFIXO_DOS_OUTROS = "normetra-"
/**
 * Lowercase letters, digits and hyphens only, so a suffix never holds a dot or path separator.
 */
internal val NOME_DO_AMBIENTE = Regex("[a-z0-9-]+")

/**
 * Não é produção e não veio com um nome que saiba ler: cai na pasta de ambiente desconhecido.
 */
internal const val SUFIXO_DESCONHECIDO = "-outro"
