package com.normetra.operador.impressao

import com.normetra.auth.RedeParaLogin
import com.normetra.operador.aparelho.AparelhoPronto
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.sincronizacao.Unidade
import com.normetra.ticket.CamposQR
import com.normetra.ticket.EnderecoNoTicket
import com.normetra.ticket.QR
import com.normetra.ticket.TicketImpresso
import kotlin.time.Instant
import kotlin.uuid.Uuid

private const val PLACA_DO_EXEMPLO = "BRA2E19"
private const val NUMERO_DO_EXEMPLO = "7K3M9QZX"
private const val CODIGO_DO_EXEMPLO = "X011AB"
private const val VEICULO_DO_EXEMPLO = "Chevrolet Onix branco"
/**
 * Length of the data-and-signature part, so the example QR has a real ticket's size.
 */
private const val DADOS_E_ASSINATURA_DO_QR = 173

/**
 * Monta o [TicketImpresso] de uma estadia a partir do que o aparelho guarda
 * localmente.
 */
class EmissaoDoTicket(
    private val rede: RedeParaLogin,
    private val aparelho: AparelhoPronto,
    private val horario: HorarioDaUnidade,
    private val semente: () -> ByteArray,
) {
    /**
     * O ticket da estadia. O QR é o que a estadia guarda; sem ele, o remontado
     * a partir da assinatura guardada; sem ela, um montado e assinado agora.
     * Fica sem QR quando a estadia não traz a versão da tabela.
     */
    fun montar(abertura: TicketDaEstadia): TicketImpresso {
        // Order matters: the stored QR first, then one rebuilt from the stored signature, then one
        // signed now. Without a price table version, the ticket has no QR.
        val qr = abertura.qrOriginal
            ?: qrDaEstadia(abertura)
            ?: abertura.tabelaPrecoVersaoId?.let {
                // Signed now, so it carries this device's code, not the entry device's.
                QR.montar(rede.slug, camposDoQr(abertura, it), semente())
            }

        return TicketImpresso(
            rede = rede.nome,
            unidade = aparelho.unidade.nome,
            placa = abertura.placa,
            entrada = horario.dataEHora(abertura.entradaEm),
            numero = abertura.numeroTicket,
            codigoRetirada = abertura.codigoRetirada,
            qr = qr,
            avisos = listOfNotNull(
                "TREINAMENTO · SEM VALOR".takeIf { abertura.treinamento },
                "MENSALISTA".takeIf { abertura.mensalista },
            ),
            endereco = enderecoDaUnidade(aparelho.unidade),
            veiculo = abertura.veiculo,
            saida = abertura.saidaEm?.let { horario.dataEHora(it) },
        )
    }

    /** Um ticket de exemplo, com dados fixos e um QR de tamanho real. */
    fun exemplo(entradaEm: Instant) = TicketImpresso(
        rede = rede.nome,
        unidade = aparelho.unidade.nome,
        placa = PLACA_DO_EXEMPLO,
        entrada = horario.dataEHora(entradaEm),
        numero = NUMERO_DO_EXEMPLO,
        codigoRetirada = CODIGO_DO_EXEMPLO,
        qr = "https://estacionamento.example/t/${rede.slug}/${"0".repeat(DADOS_E_ASSINATURA_DO_QR)}",
        endereco = enderecoDaUnidade(aparelho.unidade),
        veiculo = VEICULO_DO_EXEMPLO,
    )

    /**
     * A assinatura do QR da estadia, com o código deste aparelho. Nula quando a
     * estadia não traz a versão da tabela.
     */
    fun assinatura(abertura: TicketDaEstadia): String? =
        abertura.tabelaPrecoVersaoId?.let {
            QR.assinatura(rede.slug, camposDoQr(abertura, it), semente())
        }

    /**
     * O QR remontado a partir da assinatura que a estadia guarda. Nulo quando
     * falta algum dado ou a remontagem falha.
     */
    private fun qrDaEstadia(abertura: TicketDaEstadia): String? {
        // Any missing piece returns null, and montar then signs a new QR.
        val assinatura = abertura.qrAssinatura ?: return null
        val codigo = codigoDaEntrada(abertura) ?: return null
        val tabela = abertura.tabelaPrecoVersaoId ?: return null

        // Any throw, including Uuid.parse on a malformed id, becomes null, so montar can still
        // sign a new QR.
        return try {
            QR.remontar(rede.slug, camposDoQr(abertura, tabela, codigo), assinatura)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Defaults to this device's code. qrDaEstadia passes the entry device's code so the rebuilt QR
     * matches the stored signature.
     */
    private fun camposDoQr(
        abertura: TicketDaEstadia,
        tabelaPrecoVersaoId: String,
        codigoDaEntrada: String = aparelho.codigo,
    ) = CamposQR(
        estadiaId = abertura.estadiaId,
        unidadeId = Uuid.parse(abertura.unidadeId),
        entradaEmMs = abertura.entradaEm.toEpochMilliseconds(),
        tabelaPrecoVersaoId = Uuid.parse(tabelaPrecoVersaoId),
        aparelhoCodigo = codigoDaEntrada,
    )

    /**
     * O código do aparelho que deu entrada no carro: o guardado na estadia, ou
     * o deste aparelho quando foi ele que deu a entrada.
     */
    private fun codigoDaEntrada(abertura: TicketDaEstadia): String? =
        abertura.codigoDoAparelhoDaEntrada ?: if (abertura.dispositivoEntradaId.equals(
            aparelho.aparelhoId.toString(), ignoreCase = true,
        )) {
            // Ids are compared ignoring case because the same UUID text can differ only in letter
            // case.
            aparelho.codigo
        } else {
            // Another device gave entry and no code was stored, so the QR cannot be rebuilt.
            null
        }

    private fun enderecoDaUnidade(unidade: Unidade): List<String> =
        EnderecoNoTicket.linhas(
            logradouro = unidade.logradouro,
            numero = unidade.numero,
            complemento = unidade.complemento,
            bairro = unidade.bairro,
            cidade = unidade.cidade,
            uf = unidade.uf,
            cep = unidade.cep,
        )
}
