package com.normetra.operador.leitura

/** Placa confirmada em quadros seguidos e o quanto se confiou nela. */
data class LeituraConfirmada(
    val placa: PlacaReconhecida,
    /** Quadros da janela em que a placa foi lida. */
    val quadros: Int,
    /** Média das confianças das leituras, de 0 a 100. */
    val confiancaPct: Int,
    /** Região da placa no quadro. */
    val caixa: CaixaNoQuadro? = null,
) {
    /**
     * With confiancaPct 88 this yields "Placa lida · 88 %", with a space before the sign.
     */
    val legenda: String get() = "Placa lida · $confiancaPct %"
}
