package com.normetra.operador.fila

import com.normetra.dados.StatusDaEstadia

/**
 * A liberação gravada no aparelho: quem saiu, com que documento, e o CRLV, com a foto de
 * cada um.
 */
data class LiberacaoSemTicket(
    val id: String,
    val estadiaId: String,
    val documento: DocumentoDoCondutor,
    val numeroDoDocumento: String,
    val fotoDoDocumento: FotoDaLiberacao,
    val numeroDoCrlv: String,
    val fotoDoCrlv: FotoDaLiberacao,
)

/** Um: a conferência da placa é feita pela tela antes do registro. */
private const val PLACA_CONFERE = 1

/** Os status em que a estadia ainda está no pátio; fora deles não há liberação. */
internal val NO_PATIO = StatusDaEstadia.NO_PATIO.map { it.valor }

/**
 * One placeholder per status in NO_PATIO, so the parameters must be the stay id followed by
 * NO_PATIO in that order. Three statuses give "IN (?, ?, ?)".
 */
internal val SQL_DA_ESTADIA =
    "SELECT id FROM estadias WHERE id = ? AND status IN " +
        "(${NO_PATIO.joinToString { "?" }})"
