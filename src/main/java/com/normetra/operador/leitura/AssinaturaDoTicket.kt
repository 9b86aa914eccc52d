package com.normetra.operador.leitura

import com.normetra.ticket.ErroQR
import com.normetra.ticket.QR
import com.normetra.ticket.QRLido
import com.normetra.ticket.TipoErroQR

/**
 * Confere, do lado do celular, a assinatura de um ticket contra a chave pública
 * do aparelho que o emitiu.
 */
class AssinaturaDoTicket(
    // (unidadeId, aparelhoCodigo) -> chave pública em texto, ou null se não houver
    private val chavePublica: suspend (unidadeId: String, aparelhoCodigo: String) -> String?,
) {
    /** Sem chave utilizável para o aparelho, a assinatura não confere. */
    suspend fun conferir(lido: QRLido) {
        val chave = chaveDoAparelho(
            unidadeId = lido.campos.unidadeId.toString(),
            aparelhoCodigo = lido.campos.aparelhoCodigo,
        ) ?: throw ErroQR(TipoErroQR.ASSINATURA)
        lido.verificar(chave)
    }

    /**
     * Null quando a chave não chegou ou não decodifica.
     */
    private suspend fun chaveDoAparelho(unidadeId: String, aparelhoCodigo: String): ByteArray? {
        val documentada = chavePublica(unidadeId, aparelhoCodigo) ?: return null
        return try {
            QR.decodificarChave(documentada)
        } catch (_: ErroQR) {
            // chave que não decodifica conta como ausente
            null
        }
    }
}
