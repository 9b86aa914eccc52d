/*
 * Reduces catalogue names to comparable keys by stripping accents and uppercasing. It then either
 * keeps only A–Z and 0–9 or splits the name into words. For example, "São Paulo-2" gives
 * "SAOPAULO2" or ["SAO", "PAULO", "2"].
 */
package com.normetra.dominio

object NomeDoCatalogo {
    fun normalizar(nome: String): String =
        emMaiusculas(nome).filter(::letraOuAlgarismo)

    /**
     * Dropping empty pieces handles leading or trailing separators.
     */
    fun palavras(nome: String): List<String> =
        separadores.split(emMaiusculas(nome)).filter { palavra -> palavra.isNotEmpty() }

    private val separadores = Regex("[^A-Z0-9]+")

    private fun letraOuAlgarismo(letra: Char): Boolean =
        (letra in 'A'..'Z') || (letra in '0'..'9')

    private fun emMaiusculas(nome: String): String =
        nome.map { letra -> semAcento(letra).uppercaseChar() }.joinToString("")

    /**
     * ACENTOS and SEM_ACENTOS are aligned by index. Characters outside ACENTOS pass unchanged and
     * are later removed by the filters.
     */
    private fun semAcento(letra: Char): Char {
        val posicao = ACENTOS.indexOf(letra)
        return if (posicao < 0) letra else SEM_ACENTOS[posicao]
    }

    const val ACENTOS = "ÁÀÂÃÄÅáàâãäåÉÈÊËéèêëÍÌÎÏíìîïÓÒÔÕÖóòôõöÚÙÛÜúùûüÇçÑñÝýÿ"
    const val SEM_ACENTOS = "AAAAAAaaaaaaEEEEeeeeIIIIiiiiOOOOOoooooUUUUuuuuCcNnYyy"
}
