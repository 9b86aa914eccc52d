package com.normetra.operador.fila

import com.normetra.dominio.TecladoDePlaca

/**
 * A tela de liberação de saída num estado só: qualquer mudança gera uma cópia
 * nova do estado inteiro.
 *
 * [placaConfere] cruza a placa digitada no teclado do CRLV com a placa da
 * estadia.
 */
data class EstadoDaLiberacao(
    val situacao: SituacaoDaLiberacao = SituacaoDaLiberacao.VERIFICANDO,

    /** A placa da estadia que está sendo liberada. */
    val placaDaEstadia: String? = null,

    val documento: DocumentoDoCondutor = DocumentoDoCondutor.CNH,
    val numeroDoDocumento: String = "",
    val fotoDoDocumento: Boolean = false,

    val numeroDoCrlv: String = "",
    val fotoDoCrlv: Boolean = false,

    /** A placa do CRLV, no teclado de placa. */
    val placaDoCrlv: TecladoDePlaca = TecladoDePlaca(),

    val gravando: Boolean = false,
    val erro: String? = null,

    val liberacaoGravada: Boolean = false,

    /** A mensagem da tela de concluído. */
    val concluida: String? = null,
) {
    /** `null` enquanto o teclado não tem placa; senão, se ela é a placa da estadia. */
    val placaConfere: Boolean?
        get() {
            // Returning null rather than false keeps "no plate on the keyboard yet" apart from
            // "plate typed but different".
            val digitado = placaDoCrlv.placa ?: return null
            // Exact string equality, so a null placaDaEstadia makes any typed plate fail to match.
            return digitado == placaDaEstadia
        }
}
