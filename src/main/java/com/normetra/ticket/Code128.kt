package com.normetra.ticket

/**
 * Code 128, conjunto B — o mesmo que a impressora usa — em módulos para desenhar na tela.
 *
 * Cada símbolo são 6 larguras (barra, espaço, barra, espaço, barra, espaço) que somam 11 módulos;
 * a parada tem 7 larguras e 13 módulos.
 */
object Code128 {
    /** Larguras de cada valor, de 0 a 106. */
    private val LARGURAS = listOf(
        "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
        "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
        "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
        "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
        "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
        "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
        "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
        "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
        "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
        "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
        "114131", "311141", "411131", "211412", "211214", "211232", "2331112",
    )

    private const val INICIO_B = 104
    private const val PARADA = 106
    private const val MODULO_DO_DIGITO = 103

    /** No conjunto B, o valor de um caractere é o seu código ASCII menos 32. */
    private const val PRIMEIRO_CARACTERE = ' '
    private const val ULTIMO_CARACTERE = '\u007F'

    /**
     * Os módulos do código, da esquerda para a direita: `true` é barra, `false` é espaço. Sem a
     * zona de silêncio, que fica por conta de quem desenha.
     *
     * @throws IllegalArgumentException quando há caractere fora do conjunto B (ASCII 32 a 127).
     */
    fun modulos(conteudo: String): List<Boolean> {
        val valores = conteudo.map { caractere ->
            require(caractere in PRIMEIRO_CARACTERE..ULTIMO_CARACTERE) { "caractere fora do Code 128 B: $caractere" }
            caractere - PRIMEIRO_CARACTERE
        }
        // O dígito verificador pesa cada valor pela sua posição; o início conta com peso 1.
        val verificador = valores.foldIndexed(INICIO_B) { indice, soma, valor -> soma + (indice + 1) * valor } %
            MODULO_DO_DIGITO
        val simbolos = listOf(INICIO_B) + valores + verificador + PARADA
        return buildList {
            simbolos.forEach { simbolo ->
                LARGURAS[simbolo].forEachIndexed { posicao, largura ->
                    // As posições pares são barras; as ímpares, espaços.
                    repeat(largura.digitToInt()) { add(posicao % 2 == 0) }
                }
            }
        }
    }
}
