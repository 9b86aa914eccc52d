@file:OptIn(ExperimentalUuidApi::class)

package com.normetra.ticket

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Os cinco campos que o payload do [QR] carrega, na ordem em que são gravados.
 *
 * @property entradaEmMs momento da entrada, em milissegundos desde a época.
 * @property aparelhoCodigo código do aparelho que deu a entrada, de 1 a 6 bytes em UTF-8.
 */
data class CamposQR(
    val estadiaId: Uuid,
    val unidadeId: Uuid,
    val entradaEmMs: Long,
    val tabelaPrecoVersaoId: Uuid,
    val aparelhoCodigo: String,
)
