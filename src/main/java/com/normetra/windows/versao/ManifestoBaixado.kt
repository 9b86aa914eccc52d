package com.normetra.windows.versao

/** O que se recebe do servidor: o texto do manifesto e a assinatura que o acompanha. */
class ManifestoBaixado(val dados: ByteArray, val assinatura: String)
