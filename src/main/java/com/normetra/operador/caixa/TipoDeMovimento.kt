package com.normetra.operador.caixa

/**
 * Os movimentos de caixa: [valor] é o gravado no banco, [rotulo] o mostrado
 * e [registrado] o particípio que concorda com ele.
 */
enum class TipoDeMovimento(
    val valor: String,
    val rotulo: String,
    val registrado: String,
) {
    /**
     * valor is what caixa_movimentos.tipo holds; changing it breaks stored rows.
     */
    SANGRIA("sangria", "Sangria", "registrada"),
    SUPRIMENTO("suprimento", "Suprimento", "registrado"),
}
