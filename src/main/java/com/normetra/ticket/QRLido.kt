package com.normetra.ticket

import com.normetra.cripto.Cripto

/**
 * Um QR decodificado mas ainda não conferido.
 */
class QRLido(val slug: String, val dados: ByteArray, val assinatura: ByteArray, val campos: CamposQR) {
    /**
     * @throws ErroQR quando a assinatura não bate
     */
    fun verificar(chavePublica: ByteArray) {
        // Checks over the received bytes (slug, NUL, then dados), not over re-serialized campos.
        if (!Cripto.verificarEd25519(chavePublica, QR.mensagem(slug, dados), assinatura)) {
            throw ErroQR(TipoErroQR.ASSINATURA)
        }
    }
}
