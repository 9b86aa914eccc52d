package com.normetra.windows

/**
 * Matches the Windows environment variable that holds the computer name.
 */
private const val NOME_DO_COMPUTADOR = "COMPUTERNAME"
private const val ARQUIVO_DO_BANCO = "normetra-cifrado.db"
private const val ARQUIVO_DO_BANCO_SEM_CIFRA = "normetra.db"
private const val PASTA_DAS_VISTORIAS = "vistorias"
private const val PASTA_DA_MARCA = "marca"
private const val PASTA_DOS_LOGS = "logs"
