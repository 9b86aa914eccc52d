package com.normetra.operador.consulta

import com.normetra.operador.leitura.AssinaturaDoTicket
import com.normetra.operador.leitura.motivoDoErroDoQR
import com.normetra.ticket.ErroQR
import com.normetra.ticket.QR

private const val OUTRA_REDE = "Este ticket é de outra rede."

private const val OUTRA_UNIDADE = "Este ticket é de outra unidade."

/** Separador da assinatura no conteúdo do QR. */
private const val SEPARADOR_DA_ASSINATURA = '.'

class ConferenciaDoQR(
    private val slugDaRede: String,
    private val unidadeId: String,
    chavePublica: suspend (String, String) -> String?,
) {
    private val assinatura = AssinaturaDoTicket(chavePublica)

    /**
     * Decodifica o conteúdo do QR e confere a assinatura. Recusa ticket de outra
     * rede, de outra unidade ou com erro no QR.
     */
    suspend fun conferir(conteudo: String): QRConferido = try {
        val lido = QR.decodificar(conteudo)
        when {
            // Network, then unit, then signature: only a ticket from this unit gets its signature
            // checked.
            lido.slug != slugDaRede ->
                QRConferido.Recusado(OUTRA_REDE)
            // Compared ignoring case, so the textual form of the decoded unit id may differ in
            // letter case from the configured one.
            !lido.campos.unidadeId.toString().equals(unidadeId, ignoreCase = true) ->
                QRConferido.Recusado(OUTRA_UNIDADE)
            else -> {
                assinatura.conferir(lido)
                // Everything after the last '.' is taken as the signature; with no '.', the whole
                // content is.
                QRConferido.Valido(lido.campos, conteudo.substringAfterLast(SEPARADOR_DA_ASSINATURA))
            }
        }
    } catch (erro: ErroQR) {
        // Only ErroQR becomes a refusal; any other exception propagates to the caller.
        QRConferido.Recusado(motivoDoErroDoQR(erro))
    }
}
