package com.normetra.operador.impressao

import com.normetra.dados.AberturaDeEstadia
import com.normetra.dados.TipoDaEstadia
import com.normetra.ticket.descricaoDoVeiculo
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Estado da estadia na hora da impressão, desacoplado do modelo do domínio.
 *
 * [da] monta o ticket a partir da abertura de uma estadia recém-criada.
 */
data class TicketDaEstadia(
    val estadiaId: Uuid,
    val unidadeId: String,
    val placa: String,
    val numeroTicket: String,
    val codigoRetirada: String,
    val entradaEm: Instant,
    val tabelaPrecoVersaoId: String? = null,
    val treinamento: Boolean = false,
    val veiculo: String? = null,
    // Momento da saída; null quando não informado.
    val saidaEm: Instant? = null,
    // Se a estadia ainda está no pátio.
    val noPatio: Boolean = true,
    /** QR original da entrada. */
    val qrOriginal: String? = null,
    /** Assinatura do QR da estadia. */
    val qrAssinatura: String? = null,
    /** Aparelho que expediu o ticket, como texto de UUID. */
    val dispositivoEntradaId: String? = null,
    /** Código de apresentação do aparelho da entrada. */
    val codigoDoAparelhoDaEntrada: String? = null,
    /** Se a estadia é de mensalista. */
    val mensalista: Boolean = false,
) {
    /**
     * A ticket built by da leaves saidaEm, qrOriginal and codigoDoAparelhoDaEntrada at their null
     * defaults. noPatio is passed as true explicitly, although that is already the default.
     * dispositivoEntradaId stores aparelhoId through toString, so it holds UUID text, not a typed
     * id. The mensalista flag comes from both the stay type value and contratoId.
     */
    companion object {
        /**
         * Derivado da abertura da estadia. Nasce `noPatio = true`; [veiculo] é montado a partir
         * de marca, modelo e cor.
         */
        fun da(abertura: AberturaDeEstadia): TicketDaEstadia =
            TicketDaEstadia(
                estadiaId = abertura.estadiaId,
                unidadeId = abertura.unidadeId,
                placa = abertura.placa,
                numeroTicket = abertura.numeroTicket,
                codigoRetirada = abertura.codigoRetirada,
                entradaEm = abertura.entradaEm,
                tabelaPrecoVersaoId = abertura.tabelaPrecoVersaoId,
                treinamento = abertura.treinamento,
                veiculo = descricaoDoVeiculo(abertura.marca, abertura.modelo, abertura.cor),
                noPatio = true,
                qrAssinatura = abertura.qrAssinatura,
                dispositivoEntradaId = abertura.aparelhoId.toString(),
                mensalista = TipoDaEstadia.mensalista(abertura.tipo.valor, abertura.contratoId),
            )
    }
}
