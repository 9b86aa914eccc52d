package com.normetra.operador.fila

// A chave e o SHA-256 de uma foto da liberação.
data class FotoDaLiberacao(val chave: String, val sha256: String)
