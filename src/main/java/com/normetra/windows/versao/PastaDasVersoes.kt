package com.normetra.windows.versao

private const val SUFIXO_DO_PARCIAL = ".parcial"
private const val MANIFESTO_PRONTO = "pronta.json"
private const val ASSINATURA_PRONTA = "pronta.json.sig"
private const val MARCA_DA_EXTRACAO = ".extraida"
private const val ARQUIVO_DA_TENTATIVA = "tentativa.txt"
private const val ARQUIVO_DO_RESULTADO = "resultado.txt"
private const val PASTA_DO_APP_NO_PACOTE = "app"
private const val ATUALIZADOR_DO_PACOTE = "atualizar.ps1"
private const val PASTA_DOS_COMANDOS = "comandos"
private const val LOG_DOS_COMANDOS = "comandos.log"
private const val COMANDOS_EXECUTADOS = "comandos-executados.txt"

/**
 * A set, so a repeated name counts once. COMANDOS_EXECUTADOS and LOG_DOS_COMANDOS enter through
 * their constants, so renaming those changes this set too.
 */
internal val PERMANENTES =
    setOf(
        "abriu.txt",
        COMANDOS_EXECUTADOS,
        LOG_DOS_COMANDOS,
        "guardiao.log",
        "guardiao-tentativas.txt",
    )

/**
 * 65536 bytes, that is 64 KiB.
 */
private const val TAMANHO_DO_BLOCO = 65536
