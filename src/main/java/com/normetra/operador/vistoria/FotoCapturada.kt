package com.normetra.operador.vistoria

import kotlin.time.Instant

/**
 * Uma foto capturada na grade: a posição, o JPEG e o [capturadaEm].
 */
class FotoCapturada(val posicao: PosicaoDaFoto, val jpeg: ByteArray, val capturadaEm: Instant)
