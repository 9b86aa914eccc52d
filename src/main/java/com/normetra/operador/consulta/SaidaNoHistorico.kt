package com.normetra.operador.consulta

/**
 * Um item do histórico de saídas: o veículo, o intervalo e o valor gravado.
 */
data class SaidaNoHistorico(
    val id: String,
    val placa: String?,
    val ticket: String,
    val evadida: Boolean,
    val entrada: String,
    val saida: String,
    val permanencia: String,
    val valor: Long?,
    val meios: String?,
    val vaga: String?,
    val veiculo: String?,
    /** Quem registrou a entrada. */
    val entradaPor: String? = null,
    /** Quem registrou esta saída. */
    val saidaPor: String? = null,
    /** Se a estadia foi baixada já na entrada. */
    val baixaNaEntrada: Boolean = false,
) {
    /** Saídas evadidas ou baixadas na entrada não emitem recibo. */
    val emiteRecibo: Boolean get() = !evadida && !baixaNaEntrada
}
