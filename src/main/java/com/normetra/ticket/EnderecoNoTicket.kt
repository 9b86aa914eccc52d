package com.normetra.ticket

/**
 * As linhas do endereço no ticket: logradouro, localidade e CEP, cada uma
 * numa linha.
 */
object EnderecoNoTicket {

    /**
     * As linhas impressas; linhas sem nada informado ficam de fora.
     */
    fun linhas(
        logradouro: String?,
        numero: String?,
        complemento: String?,
        bairro: String?,
        cidade: String?,
        uf: String?,
        cep: String?,
    ): List<String> {
        // Lines with every part blank are dropped, so the list may be empty. The state follows the
        // city with " - ", like the complement.
        return listOfNotNull(
            juntar(juntar(logradouro, numero, ENTRE_PARTES), complemento, ANTES_DO_COMPLEMENTO),
            juntar(juntar(bairro, cidade, ENTRE_PARTES), uf, ANTES_DO_COMPLEMENTO),
            linhaDoCep(cep),
        )
    }

    /**
     * Os dois juntos pelo separador quando os dois vêm; só o que vier, quando um
     * falta; `null` quando os dois faltam.
     */
    private fun juntar(primeira: String?, segunda: String?, separador: String): String? =
        listOfNotNull(informado(primeira), informado(segunda)).joinToString(separador).ifEmpty { null }

    /**
     * Whitespace-only input counts as missing, so no stray separator appears.
     */
    private fun informado(texto: String?): String? = texto.orEmpty().trim().ifEmpty { null }

    /**
     * Só com o CEP inteiro: 8 dígitos, no formato `CEP 12345-678`; senão `null`.
     */
    private fun linhaDoCep(cep: String?): String? {
        // "12.345-678" keeps 12345678, printed as CEP 12345-678; any other digit count drops the
        // line.
        val digitos = cep.orEmpty().filter { it.isDigit() }
        if (digitos.length != DIGITOS_DO_CEP) return null
        return "$PREFIXO_DO_CEP${digitos.take(DIGITOS_ANTES_DO_HIFEN)}" +
            "-${digitos.drop(DIGITOS_ANTES_DO_HIFEN)}"
    }

    private const val ENTRE_PARTES = ", "

    private const val ANTES_DO_COMPLEMENTO = " - "
    private const val PREFIXO_DO_CEP = "CEP "
    private const val DIGITOS_DO_CEP = 8
    private const val DIGITOS_ANTES_DO_HIFEN = 5
}
