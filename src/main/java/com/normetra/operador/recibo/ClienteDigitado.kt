package com.normetra.operador.recibo

import com.normetra.dominio.DocumentoDoCliente
import com.normetra.ticket.TomadorDoRecibo

/** O formulário em que o atendente digita o cliente do recibo. */
data class ClienteDigitado(
    val nome: String = "",
    val documento: String = "",
) {
    /** O nome como sai para impressão: espaços colapsados, sem borda. Nulo quando não há nome. */
    private val nomeLimpo: String?
        get() = nome.trim().split(ESPACOS).joinToString(" ").ifEmpty { null }

    /** Erro exibível do nome; nulo quando está vazio ou dentro da faixa. */
    val erroDoNome: String?
        get() =
            nomeLimpo?.takeIf { it.length !in 2..120 }
                ?.let { "O nome precisa ter de 2 a 120 caracteres." }

    /** Erro exibível do documento; nulo quando está em branco ou é um CPF ou CNPJ válido. */
    val erroDoDocumento: String?
        get() = "CPF ou CNPJ inválido. Confira os números.".takeIf { documento.isNotBlank() && DocumentoDoCliente.ler(documento) == null }

    /** O tomador validado para imprimir, ou nulo quando o formulário não pode sair. */
    val tomador: TomadorDoRecibo?
        get() =
            if (erroDoNome == null && erroDoDocumento == null) {
                // The name is sent collapsed, so "  Ana   Souza " prints as "Ana Souza". Both
                // fields are optional: no name gives a null nome, and a blank documento passes
                // validation.
                TomadorDoRecibo(nomeLimpo, DocumentoDoCliente.ler(documento)?.normalizado)
            } else {
                // A single field error blocks the whole tomador, not just that field.
                null
            }

    /**
     * preenchido fills the form with the formatted document. tomador reads it back through ler and
     * sends the normalized form.
     */
    companion object {
        /** O formulário já preenchido com o nome e o documento conhecidos do tomador. */
        fun preenchido(tomador: TomadorDoRecibo): ClienteDigitado =
            ClienteDigitado(nome = tomador.nome.orEmpty(), documento = tomador.documento?.let(::formatado).orEmpty())

        /** O documento formatado quando é legível; senão, como veio. */
        private fun formatado(documento: String): String = DocumentoDoCliente.ler(documento)?.formatado ?: documento
    }
}
