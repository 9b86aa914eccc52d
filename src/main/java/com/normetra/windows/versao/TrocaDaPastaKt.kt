@file:JvmName("TrocaDaPastaKt")

package com.normetra.windows.versao

/** A pasta do aplicativo. */
private const val PASTA_DO_APP = "app"

/** A pasta da Java runtime. */
private const val PASTA_DA_RUNTIME = "runtime"

/** O script de troca trazido junto do app. */
const val RECURSO_DO_SCRIPT = "/versao/trocar.ps1"

/**
 * O codigo que o script devolve quando o programa velho nao fechou.
 */
const val CODIGO_DO_APP_QUE_NAO_FECHOU = 2

/**
 * O codigo que o script devolve quando a versao nova nao abriu.
 */
const val CODIGO_DA_VERSAO_QUE_NAO_ABRIU = 3

/**
 * Le dos recursos do app o script da troca.
 *
 * Falha se o recurso nao existe.
 */
fun scriptDaTroca(recurso: String = RECURSO_DO_SCRIPT): ByteArray =
    TrocaDaPasta::class.java
        .getResourceAsStream(recurso)
        ?.use { it.readBytes() }
        ?: error("Sem o recurso $recurso no app.")
