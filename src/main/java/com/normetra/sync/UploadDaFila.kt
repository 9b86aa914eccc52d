package com.normetra.sync

/** O caminho do upload na API. */
internal val CAMINHO_DO_UPLOAD = listOf("v1", "sync", "upload")

/**
 * These are the standard HTTP status codes 200 OK and 400 Bad Request.
 */
private const val HTTP_OK = 200
private const val HTTP_PEDIDO_INVALIDO = 400
private const val APP_DESATUALIZADO = "app_desatualizado"
private const val RESPOSTA_INVALIDA = "resposta_invalida"
