package com.normetra.operador.impressao

import io.nayuki.qrcodegen.QrCode

object GeradorDeQr : MatrizDoQr {

    override fun modulos(conteudo: String): List<List<Boolean>> {
        val qr = QrCode.encodeText(conteudo, QrCode.Ecc.MEDIUM)
        // A 21-module code gives a 29-by-29 grid.
        val lado = qr.size + 2 * MARGEM
        // getModule returns false outside the code, so the shifted margin reads as blank.
        return List(lado) { y -> List(lado) { x -> qr.getModule(x - MARGEM, y - MARGEM) } }
    }

    // Módulos em branco deixados em volta do código, de cada lado.
    const val MARGEM = 4
}
