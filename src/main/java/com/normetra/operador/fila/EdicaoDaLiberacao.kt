/*
 * Immutable form state holding driver-document and CRLV entries, optional photos and a plate
 * keyboard, together with save status.
 */
package com.normetra.operador.fila

import com.normetra.dominio.TecladoDePlaca

/**
 * Every field has a default, so EdicaoDaLiberacao() is a blank form starting on CNH, and changes
 * go through copy().
 */
internal data class EdicaoDaLiberacao(
    val documento: DocumentoDoCondutor = DocumentoDoCondutor.CNH,
    val numeroDoDocumento: String = "",
    val fotoDoDocumento: FotoTirada? = null,
    val numeroDoCrlv: String = "",
    val fotoDoCrlv: FotoTirada? = null,
    val placaDoCrlv: TecladoDePlaca = TecladoDePlaca(),
    val gravando: Boolean = false,
    val erro: String? = null,
    val liberacao: LiberacaoSemTicket? = null,
    val concluida: String? = null,
)
