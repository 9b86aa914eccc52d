package com.normetra.ticket

/**
 * Um bloco do comprovante, no vocabulário que o desenho do ticket reconhece.
 */
sealed interface BlocoDoTicket {

    /** Título do ticket. */
    data class Titulo(val texto: String) : BlocoDoTicket

    /** Subtítulo do ticket. */
    data class Subtitulo(val texto: String) : BlocoDoTicket

    /** Texto em destaque. */
    data class Destaque(val texto: String) : BlocoDoTicket

    /** Linha de aviso. */
    data class Aviso(val texto: String) : BlocoDoTicket

    /** Linha de texto livre, sem rótulo. */
    data class Texto(val texto: String) : BlocoDoTicket

    /** "Rótulo: valor". [negrito] destaca o valor. */
    data class Campo(val rotulo: String, val valor: String, val negrito: Boolean = false) : BlocoDoTicket

    /** Duas colunas, cada uma com rótulo e valor. */
    data class Par(val rotulo: String, val valor: String, val rotulo2: String, val valor2: String) : BlocoDoTicket

    /** "Rótulo valor", numa linha. */
    data class ValorEmLinha(val rotulo: String, val valor: String) : BlocoDoTicket

    /** Faixa com um texto invertido e um aviso. */
    data class Faixa(val invertido: String, val aviso: String) : BlocoDoTicket

    /** Uma linha com partes alinhadas em colunas, na ordem em que chegam. */
    data class Partes(val partes: List<String>) : BlocoDoTicket

    /** Código em destaque, com rótulo. */
    data class CodigoEmDestaque(val rotulo: String, val valor: String) : BlocoDoTicket

    /** Código com rótulo. */
    data class Codigo(val rotulo: String, val valor: String) : BlocoDoTicket

    /** Um QR com o conteúdo dado. */
    data class Qr(val conteudo: String) : BlocoDoTicket

    /** Rodapé do ticket. */
    data class Rodape(val texto: String) : BlocoDoTicket

    /** Código de barras com o conteúdo dado. */
    data class CodigoDeBarras(val conteudo: String) : BlocoDoTicket

    /** Separador entre blocos. */
    data object Separador : BlocoDoTicket

    /** Faixa com um QR e as linhas que o acompanham. */
    data class FaixaDoQr(
        val conteudo: String,
        val linhas: List<LinhaDaFaixa>,
    ) : BlocoDoTicket

    /** Bloco que fica fora da faixa. */
    data class SemFaixa(val bloco: BlocoDoTicket) : BlocoDoTicket

    /**
     * Uma tabela: cabeçalho e linhas. Quando [semTitulo] está ligado, o nome das
     * colunas não é imprimido.
     */
    data class Tabela(
        val colunas: List<ColunaDaTabela>,
        val linhas: List<List<String>>,
        val semTitulo: Boolean = false,
    ) : BlocoDoTicket {
        /**
         * These checks run on every construction, copy() included, and a failure throws
         * IllegalArgumentException, so a malformed table never exists as a value.
         */
        init {
            // A table with no columns is rejected, but an empty list of rows passes, leaving only
            // the header.
            require(colunas.isNotEmpty()) { "a tabela tem ao menos uma coluna" }
            // Every row must have exactly one cell per column. With three columns, a row of two or
            // four cells fails here. Rows are checked only for length, so empty or repeated cells
            // are accepted.
            require(linhas.all { it.size == colunas.size }) {
                "cada linha tem uma célula por coluna"
            }
        }
    }

    /** Linha de assinatura com rótulo. */
    data class Assinatura(val rotulo: String) : BlocoDoTicket
}
