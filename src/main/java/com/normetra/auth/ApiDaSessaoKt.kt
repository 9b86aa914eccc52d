package com.normetra.auth

/** Erro devolvido na troca de senha quando o primeiro acesso já foi concluído. */
internal const val ERRO_PRIMEIRO_ACESSO_CONCLUIDO = "primeiro_acesso_concluido"

// Campos da marca e das cores na resposta de login da rede.
internal const val CAMPO_DA_MARCA = "marca"

internal const val CAMPO_DO_LOGO_CLARO = "logo_claro"

internal const val CAMPO_DO_LOGO_ESCURO = "logo_escuro"

/**
 * Read at the root, not inside marca, and only when marca is absent.
 */
internal const val CAMPO_DO_LOGO_ANTIGO = "logo_url"

internal const val CAMPO_DA_COR_PRIMARIA = "cor_primaria"

internal const val CAMPO_DA_COR_SECUNDARIA = "cor_secundaria"
