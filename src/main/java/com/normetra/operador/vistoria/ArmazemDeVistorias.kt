/*
 * Fixes the file names, suffixes and folder names kept alongside inspections, and lists the
 * sibling folders that must not be treated as inspections.
 */
package com.normetra.operador.vistoria

private const val DADOS = "vistoria.json"
private const val RASCUNHO = "rascunho.json"
private const val DADOS_DA_LIBERACAO = "liberacao.json"
private const val TEMPORARIO = ".tmp"
private const val EXTENSAO_DA_FOTO = ".jpg"
private const val PASTA_DAS_DESCARTADAS = "descartadas"
private const val PRIMEIRA_COPIA = 1

/** Pastas que ficam junto das vistorias mas não são vistoria. */
internal val PASTAS_QUE_NAO_SAO_VISTORIA = setOf("liberacoes", PASTA_DAS_DESCARTADAS)
