package com.normetra.operador.fila

// Uma foto tirada pela câmera, em JPEG.
class FotoTirada(val jpeg: ByteArray)
