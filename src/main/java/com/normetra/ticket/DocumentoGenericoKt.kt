/*
 * Declares the key names under which a generic document's version, description and blocks are
 * kept, plus the tag strings naming each block kind. It also holds the fixed texts placed between
 * table rows, for the signature line, between pair fields and between same-line parts. Only
 * SEPARADOR_DAS_PARTES is public; the rest is private to this file.
 */
@file:JvmName("DocumentoGenericoKt")

package com.normetra.ticket

// Chaves e tipos do documento versionado.

private const val CHAVE_VERSAO = "versao"
private const val CHAVE_DESCRICAO = "descricao"
private const val CHAVE_BLOCOS = "blocos"
/**
 * Pairs with the TIPO_ constants below, which are the tag values for this key.
 */
private const val CHAVE_TIPO = "tipo"

private const val CHAVE_TEXTO = "texto"

private const val CHAVE_ROTULO = "rotulo"
private const val CHAVE_VALOR = "valor"

private const val CHAVE_CONTEUDO = "conteudo"

/**
 * A second label and value, under their own keys so they never clash with rotulo and valor.
 */
private const val CHAVE_ROTULO2 = "rotulo2"
private const val CHAVE_VALOR2 = "valor2"

private const val CHAVE_INVERTIDO = "invertido"

private const val CHAVE_AVISO = "aviso"
private const val CHAVE_PARTES = "partes"

private const val CHAVE_LINHAS = "linhas"
private const val CHAVE_ESTILO = "estilo"
private const val CHAVE_SEM_FAIXA = "sem_faixa"
private const val CHAVE_NEGRITO = "negrito"
private const val CHAVE_COLUNAS = "colunas"
private const val CHAVE_TITULO = "titulo"

private const val CHAVE_ALINHAR = "alinhar"
private const val CHAVE_SEM_TITULO = "sem_titulo"

/**
 * Several tags reuse key texts ("titulo", "aviso", "texto", "partes"); one is a key and the other
 * a value.
 */
private const val TIPO_TITULO = "titulo"
private const val TIPO_SUBTITULO = "subtitulo"
private const val TIPO_DESTAQUE = "destaque"
private const val TIPO_AVISO = "aviso"
private const val TIPO_TEXTO = "texto"
private const val TIPO_RODAPE = "rodape"
private const val TIPO_CAMPO = "campo"
private const val TIPO_CODIGO_EM_DESTAQUE = "codigo_em_destaque"
private const val TIPO_CODIGO = "codigo"
private const val TIPO_QR = "qr"
private const val TIPO_CODIGO_DE_BARRAS = "codigo_de_barras"
private const val TIPO_SEPARADOR = "separador"

private const val TIPO_PAR = "par"
private const val TIPO_VALOR_EM_LINHA = "valor_em_linha"
private const val TIPO_FAIXA = "faixa"
private const val TIPO_PARTES = "partes"

private const val TIPO_FAIXA_DO_QR = "faixa_do_qr"

private const val TIPO_TABELA = "tabela"

private const val TIPO_ASSINATURA = "assinatura"

/** Entre as linhas de uma tabela. */
private const val ENTRE_AS_LINHAS_DA_TABELA = "\n"

/** A linha desenhada para a assinatura. */
private const val LINHA_DA_ASSINATURA = "____ "

/**
 * Separador de partes na mesma linha.
 */
const val SEPARADOR_DAS_PARTES = " · "

/**
 * Separador entre os campos de um [BlocoDoTicket.Par].
 */
private const val ENTRE_OS_CAMPOS_DO_PAR = "  "

/**
 * Binary kibibyte factor: 2 KiB is 2 × 1024 = 2048 bytes.
 */
private const val BYTES_POR_KIB = 1024
