/*
 * Rebuilds a stay's ticket from the local PowerSync database for reprinting, checks whether the
 * stay lacks ticket data, and logs each reprint as a stay event. estadia reads one joined row into
 * LinhaDaReimpressao, then validates it and converts it into TicketDaEstadia. registrar takes that
 * ticket and writes the event inside a write transaction.
 */
package com.normetra.operador.impressao

import com.normetra.dados.Timestamptz
import com.normetra.dados.TipoDaEstadia
import com.normetra.operador.estadia.EventoDaEstadia
import com.normetra.operador.estadia.TipoDeEvento
import com.normetra.operador.estadia.registrarEvento
import com.normetra.operador.patio.STATUS_NO_PATIO
import com.normetra.ticket.descricaoDoVeiculo
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * The treinamento column is an integer flag, and only exactly 1 reads as true, so 0 or any other
 * value gives false.
 */
private const val VERDADEIRO = 1L

/**
 * The LEFT JOINs keep the stay when it has no vehicle or entry device, and marca, modelo, cor and
 * codigo_da_entrada then read as null. The device code is aliased so the cursor can find it by
 * that name.
 */
private const val SQL_DA_ESTADIA =
    """
    SELECT e.id, e.unidade_id, e.placa, e.numero_ticket, e.codigo_retirada, e.entrada_em, e.tabela_preco_versao_id, e.treinamento,
           e.status, e.saida_em, e.qr_assinatura, e.dispositivo_entrada_id, d.codigo AS codigo_da_entrada, v.marca, v.modelo, v.cor,
           e.tipo, e.contrato_id
    FROM estadias e
    LEFT JOIN veiculos v ON v.id = e.veiculo_id
    LEFT JOIN dispositivos d ON d.id = e.dispositivo_entrada_id
    WHERE e.id = ?
"""

/**
 * Yields a row only when the stay exists and lacks one of the two fields, so an unknown id gives
 * no row and the check comes out false.
 */
private const val SQL_SEM_TICKET =
    "SELECT id FROM estadias WHERE id = ? AND (numero_ticket IS NULL OR codigo_retirada IS NULL)"

/**
 * Reimpressão a partir da estadia gravada no banco local.
 */
class ReimpressaoLocal(private val banco: PowerSyncDatabase) : ReimpressoesDoTicket {

    /**
     * Returns null when no row matches, when the entry time fails to parse, or when the ticket
     * number or pickup code is null.
     */
    override suspend fun estadia(estadiaId: String): TicketDaEstadia? {
        val linha = banco.getOptional(SQL_DA_ESTADIA, listOf(estadiaId)) { cursor ->
            LinhaDaReimpressao(
                id = cursor.getString("id"),
                unidadeId = cursor.getString("unidade_id"),
                placa = cursor.getStringOptional("placa"),
                numeroTicket = cursor.getStringOptional("numero_ticket"),
                codigoRetirada = cursor.getStringOptional("codigo_retirada"),
                entradaEm = cursor.getString("entrada_em"),
                tabelaPrecoVersaoId = cursor.getStringOptional("tabela_preco_versao_id"),
                treinamento = cursor.getLong("treinamento") == VERDADEIRO,
                status = cursor.getString("status"),
                saidaEm = cursor.getStringOptional("saida_em"),
                veiculo = descricaoDoVeiculo(
                    cursor.getStringOptional("marca"),
                    cursor.getStringOptional("modelo"),
                    cursor.getStringOptional("cor"),
                ),
                qrAssinatura = cursor.getStringOptional("qr_assinatura"),
                dispositivoEntradaId = cursor.getStringOptional("dispositivo_entrada_id"),
                codigoDaEntrada = cursor.getStringOptional("codigo_da_entrada"),
                mensalista = TipoDaEstadia.mensalista(
                    cursor.getStringOptional("tipo"),
                    cursor.getStringOptional("contrato_id"),
                ),
            )
        } ?: return null

        val entradaEm = Timestamptz.ler(linha.entradaEm) ?: return null
        val numeroTicket = linha.numeroTicket ?: return null
        val codigoRetirada = linha.codigoRetirada ?: return null

        // A missing plate becomes an empty string, and an unparseable exit time becomes null
        // instead of dropping the ticket. noPatio is true only for statuses in STATUS_NO_PATIO.
        // Uuid.parse throws if the id is not UUID text.
        return TicketDaEstadia(
            estadiaId = Uuid.parse(linha.id),
            unidadeId = linha.unidadeId,
            placa = linha.placa.orEmpty(),
            numeroTicket = numeroTicket,
            codigoRetirada = codigoRetirada,
            entradaEm = entradaEm,
            tabelaPrecoVersaoId = linha.tabelaPrecoVersaoId,
            treinamento = linha.treinamento,
            veiculo = linha.veiculo,
            saidaEm = linha.saidaEm?.let { Timestamptz.ler(it) },
            noPatio = linha.status in STATUS_NO_PATIO,
            qrAssinatura = linha.qrAssinatura,
            dispositivoEntradaId = linha.dispositivoEntradaId,
            codigoDoAparelhoDaEntrada = linha.codigoDaEntrada,
            mensalista = linha.mensalista,
        )
    }

    // sem número do ticket ou sem código de retirada, a estadia veio do QR
    override suspend fun criadaPeloQR(estadiaId: String): Boolean = banco.getOptional(
        SQL_SEM_TICKET,
        listOf(estadiaId),
    ) { it.getString("id") } != null

    override suspend fun registrar(
        estadia: TicketDaEstadia,
        autorizadoPor: String,
        em: Instant,
        destino: DestinoDoTicket,
    ) {
        // The event time is written through Timestamptz, and the event data comes from the chosen
        // destination.
        val evento = EventoDaEstadia(
            estadiaId = estadia.estadiaId.toString(),
            unidadeId = estadia.unidadeId,
            tipo = TipoDeEvento.REIMPRESSAO_TICKET,
            ocorridoEm = Timestamptz.escrever(em),
            dados = destino.dadosDoEvento,
            autorizadoPor = autorizadoPor,
        )
        // registrarEvento runs inside a write transaction and receives the transaction handle
        // rather than the database.
        banco.writeTransaction { registrarEvento(it, evento) }
    }
}
