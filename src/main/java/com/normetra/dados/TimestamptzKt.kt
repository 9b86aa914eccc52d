package com.normetra.dados

/** O separador entre data e hora no banco local: um espaço. */
private const val SEPARADOR_DO_BANCO_LOCAL = ' '

/** O `T` do RFC 3339, o separador que o `Instant` lê. */
private const val SEPARADOR_RFC_3339 = 'T'
