package com.normetra.ticket

/**
 * QR recusado, com o motivo em [tipo].
 */
class ErroQR(val tipo: TipoErroQR) : IllegalArgumentException("QR recusado: $tipo")
