package com.normetra.operador.impressao

/**
 * Uma linha da busca para reimpressão: os dados de uma entrada.
 */
internal class LinhaDaReimpressao(
    val id: String,
    val unidadeId: String,
    val placa: String?,
    val numeroTicket: String?,
    val codigoRetirada: String?,
    val entradaEm: String,
    val tabelaPrecoVersaoId: String?,
    val treinamento: Boolean,
    val status: String,
    val saidaEm: String?,
    val veiculo: String?,
    val qrAssinatura: String?,
    val dispositivoEntradaId: String?,
    val codigoDaEntrada: String?,
    val mensalista: Boolean,
)
