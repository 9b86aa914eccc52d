package com.normetra.operador.impressao

/**
 * As larguras de bobina das impressoras térmicas.
 *
 * @param colunas quantas letras da fonte normal cabem em uma linha.
 * @param colunasMiudas o mesmo na fonte miúda, que é mais estreita.
 * @param pontos quantos pontos a bobina tem de largura.
 * @param pontosPorModuloDoQr o tamanho de cada quadradinho do QR, em pontos.
 * @param colunasDaAssinatura a largura da assinatura, em colunas.
 * @param milimetros a largura da bobina em milímetros.
 */
enum class LarguraDoPapel(
    val colunas: Int,
    val colunasMiudas: Int,
    val pontos: Int,
    val pontosPorModuloDoQr: Int,
    val colunasDaAssinatura: Int,
    val milimetros: Int,
) {
    /**
     * Both widths give 12 dots per normal column (384 / 32 and 576 / 48) and 9 per small column on
     * 80 mm (576 / 64).
     */
    MM_58(colunas = 32, colunasMiudas = 42, pontos = 384, pontosPorModuloDoQr = 4, colunasDaAssinatura = 24, milimetros = 58),
    MM_80(colunas = 48, colunasMiudas = 64, pontos = 576, pontosPorModuloDoQr = 4, colunasDaAssinatura = 34, milimetros = 80),
}
