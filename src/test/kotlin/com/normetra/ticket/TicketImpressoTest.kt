/*
 * Checks how a printed ticket becomes the ordered list of blocks a printer draws, that this list
 * survives a round trip through the JSON document format, and how address lines and the vehicle
 * description are built from loose fields. A single TICKET fixture serves every test, and the
 * other tests derive variants from it with copy, so a change to the fixture shifts every
 * expectation below.
 */
package com.normetra.ticket

import com.normetra.ticket.BlocoDoTicket.Campo
import com.normetra.ticket.BlocoDoTicket.SemFaixa
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The address comes from EnderecoNoTicket.linhas and the vehicle from descricaoDoVeiculo. The
 * expected header and vehicle line in the first test are exactly what those helpers give for these
 * arguments.
 */
private val TICKET = TicketImpresso(
    rede = "Rede Centro",
    unidade = "Unidade Sé",
    placa = "ABC1D23",
    entrada = "04/03/2024 10:00",
    numero = "7K3M9QZX",
    codigoRetirada = "X011AB",
    qr = "https://estaciona.example/t/rede-centro/abc.def",
    avisos = listOf(TicketImpresso.AVISO_DE_MENSALISTA),
    endereco = EnderecoNoTicket.linhas("Rua A", "10", null, "Centro", "São Paulo", "SP", "01234-567"),
    veiculo = descricaoDoVeiculo("Fiat", "Uno", null),
)

class TicketImpressoTest {

    @Test
    fun `monta o ticket da entrada com a faixa do QR e o leva intacto em JSON`() {
        val qr = TICKET.qr!!
        val cabecalho = listOf("Unidade Sé", "Rua A, 10", "Centro, São Paulo - SP", "CEP 01234-567")
        // With a QR present, the first block is a strip that pairs the QR with the title, address,
        // plate, entry and vehicle lines. The same pieces then appear again wrapped in SemFaixa.
        // The notice, the ticket/withdrawal pair, the footer and the barcode stay unwrapped.
        val esperado = listOf(
            BlocoDoTicket.FaixaDoQr(
                qr,
                listOf(LinhaDaFaixa("Rede Centro", EstiloDaFaixa.TITULO)) +
                    cabecalho.map { LinhaDaFaixa(it, EstiloDaFaixa.ENDERECO) } +
                    listOf(
                        LinhaDaFaixa("ABC1D23", EstiloDaFaixa.PLACA),
                        LinhaDaFaixa("Entrada 04/03/2024 10:00", EstiloDaFaixa.LINHA),
                        LinhaDaFaixa("Fiat Uno", EstiloDaFaixa.LINHA),
                    ),
            ),
            SemFaixa(BlocoDoTicket.Qr(qr)),
            SemFaixa(BlocoDoTicket.Titulo("Rede Centro")),
            SemFaixa(BlocoDoTicket.Partes(cabecalho)),
            SemFaixa(BlocoDoTicket.Separador),
            BlocoDoTicket.Destaque("MENSALISTA"),
            SemFaixa(BlocoDoTicket.ValorEmLinha("Placa", "ABC1D23")),
            SemFaixa(Campo("Entrada", "04/03/2024 10:00")),
            SemFaixa(Campo("Veículo", "Fiat Uno")),
            BlocoDoTicket.Separador,
            BlocoDoTicket.Par("Ticket", "7K3M9QZX", "Retirada", "X011AB"),
            BlocoDoTicket.Rodape(TicketImpresso.RODAPE),
            BlocoDoTicket.CodigoDeBarras("7K3M9QZX"),
        )
        assertEquals(esperado, TICKET.blocos())

        // O ticket vai aos celulares e volta como documento em JSON, sem perder nada.
        val lido = DocumentoEmJson.deJson(DocumentoEmJson.paraJson(TICKET))
        // The decoded value is compared as a DocumentoGenerico titled from the ticket number, not
        // as a TicketImpresso, so only the blocks and the QR are expected to survive.
        assertEquals(DocumentoGenerico("ticket 7K3M9QZX", esperado), lido)
        assertEquals(qr, lido!!.qr)
    }

    @Test
    fun `sem QR nada sai marcado e placa em branco vira campo comum`() {
        // With no QR, nothing is wrapped in SemFaixa, and a blank plate " " becomes a plain Campo
        // instead of ValorEmLinha. With an empty unidade and no address, no Partes block follows
        // the title. Only the first six blocks are checked.
        val blocos = TICKET.copy(qr = null, placa = " ", endereco = emptyList(), unidade = "").blocos()
        assertEquals(
            listOf(
                BlocoDoTicket.Titulo("Rede Centro"),
                BlocoDoTicket.Separador,
                BlocoDoTicket.Destaque("MENSALISTA"),
                Campo("Placa", " "),
                Campo("Entrada", "04/03/2024 10:00"),
                Campo("Veículo", "Fiat Uno"),
            ),
            blocos.take(6),
        )
    }

    @Test
    fun `endereco deixa de fora o que nao veio e o CEP incompleto`() {
        assertEquals(
            listOf("Rua A, 10 - Sala 2", "São Paulo - SP"),
            EnderecoNoTicket.linhas(" Rua A ", "10", "Sala 2", "  ", "São Paulo", "SP", "1234-567"),
        )
        // The dot in "01.234-567" does not keep the postal code out: it is printed as "CEP
        // 01234-567", the same form as the fixture's.
        assertEquals(listOf("CEP 01234-567"), EnderecoNoTicket.linhas(null, null, null, null, null, null, "01.234-567"))
        // With no make, model or third value, the description is null rather than an empty string.
        assertEquals(null, descricaoDoVeiculo(null, null, null))
    }
}
